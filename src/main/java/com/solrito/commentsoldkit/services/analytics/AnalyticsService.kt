// Stand-in for the fraud-check beacon (not rebuilt here): the session token it would report is a
// random id kept in DataStorage, renewed after each successful checkout.
package com.solrito.commentsoldkit.services.analytics

import com.solrito.commentsoldkit.services.data.DataStorage
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AnalyticsService @Inject constructor(private val dataStorage: DataStorage) {

    /**
     * "notSet" is what DataStorage answers for a missing key, so the first call makes and stores a
     * token and later calls return it.
     */
    fun riskifiedToken(): String =
        dataStorage.getString(KEY).takeIf { it != "notSet" } ?: UUID.randomUUID().toString().also { dataStorage.setString(KEY, it) }

    /**
     * Overwrites unconditionally; the next riskifiedToken call returns this new id.
     */
    fun updateRiskifiedToken() {
        dataStorage.setString(KEY, UUID.randomUUID().toString())
    }

    private companion object {
        const val KEY = "riskified_token"
    }
}
