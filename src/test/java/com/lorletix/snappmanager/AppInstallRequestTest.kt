/*
 * Checks that the AppInstallRequest protobuf survives a round trip through its wire bytes. Every
 * field reads back unchanged, including the nested session key, the bytes and both enums. Enum
 * numbers with no matching constant are kept rather than lost.
 */
package com.lorletix.snappmanager

import com.google.protobuf.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppInstallRequestTest {
  @Test
  fun roundTripsWithKeyBytesAndEnums() {
    val request =
        AppInstallRequest.newBuilder()
            .setKey(AppInstallSessionKey.newBuilder().setSessionId("s-1"))
            .setArtifactId("artifact")
            .setVersion("2.1")
            .setFileUuid(ByteString.copyFrom(byteArrayOf(1, 2, 3)))
            .setPayloadSize(4096)
            .setTriggerSource(AppInstallTriggerSource.TRIGGER_SOURCE_USER)
            .setArtifactType(AppInstallArtifactType.ARTIFACT_TYPE_APK)
            .setPackageName("com.example.app")
            .build()

    val parsed = AppInstallRequest.parseFrom(request.toByteArray())

    assertEquals(request, parsed)
    assertTrue(parsed.hasKey())
    assertEquals("s-1", parsed.key.sessionId)
    assertEquals(ByteString.copyFrom(byteArrayOf(1, 2, 3)), parsed.fileUuid)
    assertEquals(4096L, parsed.payloadSize)
    assertEquals(AppInstallTriggerSource.TRIGGER_SOURCE_USER, parsed.triggerSource)
    assertEquals(AppInstallArtifactType.ARTIFACT_TYPE_APK, parsed.artifactType)
    assertEquals("com.example.app", parsed.packageName)
    // Zero bytes parse to the default message, where the nested key reads as absent.
    assertFalse(AppInstallRequest.parseFrom(ByteArray(0)).hasKey())
  }

  @Test
  fun unknownEnumNumbersReadAsUnrecognized() {
    // The *Value setters write raw numbers, here ones neither enum defines, which the typed
    // setters could not express.
    val bytes = AppInstallRequest.newBuilder().setTriggerSourceValue(99).setArtifactTypeValue(42).build().toByteArray()
    val parsed = AppInstallRequest.parseFrom(bytes)
    // The typed getter can only report UNRECOGNIZED, while the *Value getter still returns the
    // exact number sent.
    assertEquals(AppInstallTriggerSource.UNRECOGNIZED, parsed.triggerSource)
    assertEquals(99, parsed.triggerSourceValue)
    assertEquals(AppInstallArtifactType.UNRECOGNIZED, parsed.artifactType)
    assertEquals(42, parsed.artifactTypeValue)
  }
}
