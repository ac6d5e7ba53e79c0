/*
 * Lists SMS conversations newest first. The query sorts by date descending, so distinctBy keeps
 * each address's latest message: for alice, "hi" at date 3 wins over "hello" at date 1.
 */
package com.soltetix.messenger.main

import android.content.ContentResolver
import android.provider.Telephony

/**
 * The chat page: one row a correspondent of the SMS provider, with the newest message.
 */
class ChatFragment : PageFactory.ProviderPage() {

    override fun read(resolver: ContentResolver) =
        resolver.query(
            Telephony.Sms.CONTENT_URI, arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY),
            null, null, Telephony.Sms.DATE + " DESC"
        ).rows { it.getString(0) to it.getString(1) }
            .distinctBy { it.first }
            .map { "${it.first}: ${it.second}" }
}
