/*
 * Lists the UI languages, each pairing a Locale, a display title, community and internal flags,
 * and a lambda that builds an AWT resource bundle from the JDK's sun.awt.resources classes.
 * kotlinx.serialization writes each constant under its SerialName, and toString reflects on that
 * same annotation. The suppression lets these imports from a package the JDK module does not
 * export compile.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.toolbox.datamodel

import java.util.Locale
import java.util.ResourceBundle
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import sun.awt.resources.awt
import sun.awt.resources.awt_de
import sun.awt.resources.awt_es
import sun.awt.resources.awt_fr
import sun.awt.resources.awt_ja
import sun.awt.resources.awt_ko
import sun.awt.resources.awt_zh_CN
import sun.awt.resources.awt_pt_BR

/**
 * lazyAwtResourceBundle builds a bundle only when called, and each call constructs a new instance.
 */
@Serializable
enum class UILanguage(
    val locale: Locale,
    val title: String,
    val isCommunity: Boolean = false,
    val isInternal: Boolean = false,
    val lazyAwtResourceBundle: () -> ResourceBundle,
) {
  @SerialName("en")
  EN(Locale.ENGLISH, "English", lazyAwtResourceBundle = { awt() }),

  @SerialName("de")
  DE(Locale.GERMAN, "Deutsch", lazyAwtResourceBundle = { awt_de() }),

  /**
   * The serial form differs from the constant name: ES_ES.toString() returns "es-ES".
   */
  @SerialName("es-ES")
  ES_ES(Locale("es", "ES"), "Español", lazyAwtResourceBundle = { awt_es() }),

  @SerialName("fr")
  FR(Locale.FRENCH, "Français", lazyAwtResourceBundle = { awt_fr() }),

  @SerialName("ja")
  JA(Locale.JAPANESE, "日本語", lazyAwtResourceBundle = { awt_ja() }),

  @SerialName("ko")
  KO(Locale.KOREAN, "한국어", lazyAwtResourceBundle = { awt_ko() }),

  /**
   * RU has no language-specific AWT bundle here and falls back to the base awt bundle.
   */
  @SerialName("ru")
  RU(Locale("ru"), "Русский", lazyAwtResourceBundle = { awt() }),

  @SerialName("zh-CN")
  ZH_CN(Locale.SIMPLIFIED_CHINESE, "简体中文", lazyAwtResourceBundle = { awt_zh_CN() }),

  @SerialName("pt-BR")
  PT_BR(Locale("pt", "BR"), "Português do Brasil", lazyAwtResourceBundle = { awt_pt_BR() }),

  @SerialName("bg")
  BG(Locale("bg"), "Български", isCommunity = true, lazyAwtResourceBundle = { awt() }),

  /**
   * IT is both community and internal.
   */
  @SerialName("it")
  IT(Locale.ITALIAN, "Italiano", isCommunity = true, isInternal = true, lazyAwtResourceBundle = { awt() }),

  /**
   * The locale carries the variant with an empty country.
   */
  @SerialName("abracadabra")
  ABRACADABRA(Locale("en", "", "Abracadabra"), "Abracadabra", isInternal = true, lazyAwtResourceBundle = { awt() });

  // The string form is the constant's serial name.
  override fun toString(): String =
      declaringJavaClass.getField(name).getAnnotation(SerialName::class.java).value
}
