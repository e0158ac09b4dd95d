/*
 * Loads the enterprise machine config once at construction and publishes it through a state flow,
 * preferring an admin-level file over a per-user file. On snapshot builds a debug host from the
 * environment can replace both. The constructor picks the config, records whether it is
 * admin-level and registers its certificates before returning. Later, acceptConfigFromLink and
 * leaveOrganization change only the user-level config: they update the certificates and the flow,
 * then write or delete the user file. Both do nothing when an admin-level config was found.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CertificateManager
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.div
import java.io.File
import java.security.cert.X509Certificate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

class EnterpriseConfigManagerImpl(
  private val certificateManager: CertificateManager,
  internal val userConfigPath: File = StandardPaths.appLocalDataLocationFile / "enterprise-config.json",
) : EnterpriseConfigManager {
  /**
   * The supervisor job keeps a failed file-write child from cancelling the scope, so later writes
   * can still be launched.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

  private val adminConfigPath = StandardPaths.systemAppDataFile / "enterprise-config.json"

  /**
   * Set in init, because its starting value depends on which file was read.
   */
  private val _solidConfig: MutableStateFlow<TbeMachineConfig?>
  override val solidConfig: StateFlow<TbeMachineConfig?>
    get() = _solidConfig.asStateFlow()

  /**
   * Fixed at construction, and also true for the debug config. When true, every user-level change
   * is refused.
   */
  override val hasAdminLevelConfig: Boolean

  init {
    val adminConfig = tryReadAdminConfig()
    // The user file is read only when no admin config was produced, so a valid admin file hides
    // any user file.
    val userConfig = adminConfig ?: tryReadUserConfig()

    _solidConfig = MutableStateFlow(userConfig)

    hasAdminLevelConfig = adminConfig != null

    if (userConfig != null) {
      // Blocks the constructing thread until the certificates are registered, so they are in place
      // before the instance is returned.
      runBlocking {
        certificateManager.addEnterpriseCertificates(userConfig)
      }
    }
  }

  private fun tryReadAdminConfig(): TbeMachineConfig? {
    // This branch returns before the admin file is checked, so a debug host overrides it.
    if (Build.isSNAPSHOT) {
      // snapshot builds may point at a debug TBE host through the environment
      System.getenv("TBE_DEBUG_HOST")?.takeIf { it.isNotBlank() }?.let {
        tbeDebugHost ->
        Logger.error("Using TBE DEBUG MODE")
        return object : TbeMachineConfig {
          override val companyLogoUrl: String? = null
          override val companyName: String = "TBE Debug"
          override val httpsTrustStore: List<X509Certificate> = emptyList()
          override val tbeServerUrl: String = tbeDebugHost
          override val overriddenAuthorization: String? = null
        }
      }
    }

    if (!adminConfigPath.exists()) {
      return null
    }

    Logger.info("Found an admin enterprise config at $adminConfigPath")

    // An unreadable admin file counts as absent, and init then falls back to the user file.
    if (!adminConfigPath.canRead()) {
      Logger.warn("The admin enterprise config at $adminConfigPath is not user-readable, skipping")
      return null
    }

    // A writable admin file is only warned about and is still used.
    if (adminConfigPath.canWrite()) {
      Logger.warn("The admin enterprise config at $adminConfigPath is user-writable")
    }

    val parsedConfig = tryReadConfigFromFile(adminConfigPath)
    if (parsedConfig != null) {
      Logger.info("Enabling the admin enterprise config at $adminConfigPath")
    }

    return parsedConfig
  }

  private fun tryReadUserConfig(): TbeMachineConfig? {
    if (!userConfigPath.exists()) {
      return null
    }

    Logger.info("Found a user enterprise config at $userConfigPath")

    if (!userConfigPath.canRead()) {
      Logger.warn("The user enterprise config at $userConfigPath is not user-readable, skipping")
      return null
    }

    val parsedConfig = tryReadConfigFromFile(userConfigPath)
    if (parsedConfig != null) {
      Logger.info("Enabling the user enterprise config at $userConfigPath")
    }

    return parsedConfig
  }

  private fun tryReadConfigFromFile(file: File): TbeMachineConfig? {
    // Any parsing exception becomes null, so a malformed file behaves like a missing one.
    try {
      return TbeMachineConfigFactory.fromConfigLocation(file.toPath())
    } catch (e: Exception) {
      Logger.warn("Couldn't parse the enterprise config at $file")
      return null
    }
  }

  override suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion) {
    if (hasAdminLevelConfig) {
      Logger.warn("Accepting a user enterprise config has no effect due to the presence of the admin config at $adminConfigPath")
      return
    }

    Logger.info("Accepted a new user enterprise config")

    // Certificates are registered before the new value is published to the flow.
    certificateManager.addEnterpriseCertificates(newConfig.config)
    _solidConfig.value = newConfig.config

    // if the config exists but is not writeable, we won't be able to save back the new config
    if (userConfigPath.exists() && !userConfigPath.canWrite()) {
      Logger.error("The user enterprise config file at $userConfigPath exists and is not writeable, can't save the config!")
      // The new config stays active in memory but is not saved, so the next construction will not
      // load it.
      return
    }

    // write the file in this manager's own scope and wait for it to finish
    launch(Dispatchers.IO) {
      userConfigPath.writeBytes(newConfig.rawBytes)
    }.join()
  }

  override suspend fun leaveOrganization() {
    if (hasAdminLevelConfig) {
      Logger.error("Cannot leave organization when using admin config from $adminConfigPath")
      return
    }

    // Read before clearing so that the log names the organization being left.
    val tbeUrl = solidConfig.value?.tbeServerUrl
    Logger.info("Leaving organization $tbeUrl")

    // The result of delete is ignored, so a missing file is fine.
    userConfigPath.delete()
    certificateManager.addEnterpriseCertificates(null)
    _solidConfig.value = null
  }

  override val configPath: File?
    get() = if (solidConfig.value != null) {
      if (hasAdminLevelConfig) {
        adminConfigPath
      } else {
        userConfigPath
      }
    } else {
      null
    }
}
