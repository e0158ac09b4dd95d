package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ProtocolHandler

/**
 * Handles jetbrains://toolbox/enterprise/config links and the proposal they open.
 */
interface EnterpriseInvitationManager : ProtocolHandler {
    /**
     * Closes the proposal, whatever the user chose.
     */
    fun done()
}
