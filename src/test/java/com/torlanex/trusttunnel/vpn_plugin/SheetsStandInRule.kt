/*
 * A JUnit rule that builds, before each test, a SheetsStandIn that checks tokens against the
 * public half of the library's RSA key. It also points GoogleSheetsAnalytics' token and sheet URIs
 * at it through system properties. After the test it closes the SheetsStandIn and clears both
 * properties. awaitRows lets tests wait for rows that arrive asynchronously.
 */
package com.torlanex.trusttunnel.vpn_plugin

import java.security.KeyFactory
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import org.junit.rules.ExternalResource
import standin.sheets.SheetsStandIn

/** Runs the sheet stand-in for the test library's key and points GoogleSheetsAnalytics at it. */
class SheetsStandInRule : ExternalResource() {
    lateinit var standIn: SheetsStandIn

    override fun before() {
        // Stripping the PEM armour lines leaves Base64 that the MIME decoder reads across line
        // breaks.
        val pem = AnalyticsSecretsNative.INSTANCE.privateKeyPem.replace(Regex("-----[A-Z ]+-----"), "")
        val keys = KeyFactory.getInstance("RSA")
        val key = keys.generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem))) as RSAPrivateCrtKey
        // The public key is rebuilt from the private CRT key's modulus and public exponent, so no
        // separate public key is needed.
        standIn = SheetsStandIn(keys.generatePublic(RSAPublicKeySpec(key.modulus, key.publicExponent)))
        System.setProperty(GoogleSheetsAnalytics.TOKEN_URI_PROPERTY, standIn.tokenUri())
        System.setProperty(GoogleSheetsAnalytics.SHEETS_URI_PROPERTY, standIn.sheetsUri())
    }

    override fun after() {
        standIn.close()
        System.clearProperty(GoogleSheetsAnalytics.TOKEN_URI_PROPERTY)
        System.clearProperty(GoogleSheetsAnalytics.SHEETS_URI_PROPERTY)
    }

    /** The test sheet's rows once it has [count] of them (waits up to 10 s). */
    fun awaitRows(count: Int): List<List<String>> {
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms. On timeout it returns what is there, and the caller's assertion
        // reports any shortfall.
        while (standIn.rows(AnalyticsSecretsNative.INSTANCE.sheetId).size < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        return standIn.rows(AnalyticsSecretsNative.INSTANCE.sheetId)
    }
}
