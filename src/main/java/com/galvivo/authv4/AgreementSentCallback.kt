/*
 * Runs after the agreement send request. On success it reads the stored sent-player list, adds
 * this player's id as a key with an empty value, and saves the list together with the
 * AGREEMENT_IS_SENT flag in one properties write. A failed result changes nothing.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.AddSetInfo
import com.galvivo.ResultAPI
import com.galvivo.AuthV4
import com.galvivo.base.Property
import org.json.JSONObject

/**
 * Records, after a successful agreement send, that this player has been sent the agreement, so the
 * fact survives restarts.
 */
internal class AgreementSentCallback(val playerInfo: AuthV4.PlayerInfo) : Function2<ResultAPI, AddSetInfo, Unit> {
    override fun invoke(resultApi: ResultAPI, addSetInfo: AddSetInfo) {
        if (resultApi.isSuccess) {
            // Players for whom the agreement has already been sent, stored as JSON object keys
            val playerListString = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST)
            // If the stored text fails to parse, the saved list becomes an empty object.
            val playerList = try {
                // Blank or absent text starts a new object. For example, stored {"12":""} plus
                // player 34 becomes {"12":"","34":""}.
                val sentPlayers = if (playerListString.isNullOrBlank()) JSONObject()
                else JSONObject(playerListString)
                // The player id is a JSON key, so sending again for the same player leaves one
                // entry.
                sentPlayers.put(playerInfo.playerId.toString(), "")
                sentPlayers
            } catch (e: Exception) {
                JSONObject()
            }

            Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT, "true")
            Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST, playerList.toString())
            Property.INSTANCE.writeProperties()
        }
    }
}
