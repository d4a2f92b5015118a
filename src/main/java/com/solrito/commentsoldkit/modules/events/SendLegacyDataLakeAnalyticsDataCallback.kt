/*
 * Handles the result of a legacy data lake analytics send: success needs no action, and any
 * non-null error is reported to Embrace as an error.
 */
package com.solrito.commentsoldkit.modules.events

import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.entities.CSDataLakeResponse

import io.embrace.android.embracesdk.Embrace
import io.embrace.android.embracesdk.Severity

class SendLegacyDataLakeAnalyticsDataCallback : CSCallback<CSDataLakeResponse> {

    override fun onSuccess(obj: CSDataLakeResponse) {}

    override fun onError(ex: Throwable?) {
        ex?.let { Embrace.getInstance().logException(it, Severity.ERROR) }
    }

}
