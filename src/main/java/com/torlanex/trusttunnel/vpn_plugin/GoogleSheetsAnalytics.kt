/*
 * Turns one JSON event into a spreadsheet row and appends it through the Sheets values API.
 * sendEventSync checks the credentials, enriches the payload, picks the COLUMNS values from it,
 * fetches an access token from accessToken and posts the row. accessToken signs a JWT with the
 * service account's key and trades it at the token endpoint. Both requests go through post, which
 * throws on any non-2xx status. A new token is fetched for every event.
 */
package com.torlanex.trusttunnel.vpn_plugin

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Appends analytics events as rows of the spreadsheet named by [AnalyticsSecretsNative], authorised
 * by a service-account token: a signed JWT exchanged for an access token.
 */
class GoogleSheetsAnalytics(private val context: Context) {

    /**
     * Enriches [payload] (a JSON object) and appends it as one row. Blocks the caller; a missing
     * credential or a failed request throws.
     */
    fun sendEventSync(payload: String) {
        val secrets = AnalyticsSecretsNative.INSTANCE
        check(secrets.isConfigured) { "Analytics credentials are not configured" }
        val event = AnalyticsBridge.INSTANCE.enrichPayload(context, JSONObject(payload))
        // optString yields a cell even for a missing key, so each row has one cell per COLUMNS
        // entry, in that order.
        val row = JSONArray(COLUMNS.map { event.optString(it) })
        // The base address can be replaced through the system property; RAW stores each cell's
        // text as given, without parsing it as a formula or number.
        val url = System.getProperty(SHEETS_URI_PROPERTY, SHEETS_URI) + "/" + secrets.sheetId + "/values/A1:append?valueInputOption=RAW"
        post(url, "application/json", JSONObject().put("values", JSONArray().put(row)).toString(), accessToken(secrets))
    }

    private fun accessToken(secrets: AnalyticsSecretsNative): String {
        val tokenUri = System.getProperty(TOKEN_URI_PROPERTY, TOKEN_URI)
        // iat and exp are seconds since the epoch, and exp asks for a one-hour lifetime: an iat of
        // 1000 gives an exp of 4600.
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject().put("iss", secrets.clientEmail).put("scope", SCOPE).put("aud", tokenUri)
            .put("iat", now).put("exp", now + 3600)
        val unsigned = base64Url("""{"alg":"RS256","typ":"JWT"}""".toByteArray()) + "." + base64Url(claims.toString().toByteArray())
        // Strips the PEM header and footer lines; the MIME decoder skips the line breaks left
        // behind, leaving PKCS#8 DER bytes for the key factory.
        val der = Base64.getMimeDecoder().decode(secrets.privateKeyPem.replace(Regex("-----[A-Z ]+-----"), ""))
        val signer = Signature.getInstance("SHA256withRSA")
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der)))
        signer.update(unsigned.toByteArray())
        // The assertion is header, claims and signature joined by dots, each base64url without
        // padding, so it needs no URL encoding in the form body.
        val form = "grant_type=" + URLEncoder.encode(GRANT_TYPE, "UTF-8") + "&assertion=" + unsigned + "." + base64Url(signer.sign())
        return JSONObject(post(tokenUri, "application/x-www-form-urlencoded", form, null)).getString("access_token")
    }

    /**
     * Posts body, adding a bearer header only when a token is given, and returns the response
     * text; a status outside 200..299 throws IOException carrying the error body, and the
     * connection is closed in every case.
     */
    private fun post(url: String, contentType: String, body: String, bearerToken: String?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            if (bearerToken != null) {
                connection.setRequestProperty("Authorization", "Bearer $bearerToken")
            }
            connection.outputStream.use { it.write(body.toByteArray()) }
            val code = connection.responseCode
            if (code !in 200..299) {
                // errorStream can be null, in which case the message shows null.
                val error = connection.errorStream?.bufferedReader()?.use { it.readText() }
                throw IOException("HTTP $code from $url: $error")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /** System properties naming the two service addresses; the defaults are Google's. */
        const val TOKEN_URI_PROPERTY = "analytics.tokenUri"
        const val SHEETS_URI_PROPERTY = "analytics.sheetsUri"
        private const val TOKEN_URI = "https://oauth2.googleapis.com/token"
        private const val SHEETS_URI = "https://sheets.googleapis.com/v4/spreadsheets"
        private const val SCOPE = "https://www.googleapis.com/auth/spreadsheets"
        private const val GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer"

        /** The row's columns, in order, from the enriched payload. */
        private val COLUMNS = listOf("date_utc", "event", "anonymous_install_id", "app_version", "app_language", "os_major")

        private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
