/*
 * TagStub: a plain stand-in for the heating device's NFC tag, for host tests
 * under Robolectric (which has no NFC service). It is not the device's
 * behaviour and knows nothing of its protocol: it only makes an
 * android.nfc.Tag that NfcA / NfcV / Ndef can connect to, answering as the
 * platform NFC service would for a tag that is present and stays present.
 *
 *  - tech list: NfcA, NfcV, Ndef, with the extras each tech's constructor reads;
 *  - connect / reconnect / close succeed, the tag is present and up to date;
 *  - transceive of an EMPTY frame is refused (the tech's transceive throws
 *    IOException "Transceive failed"); a non-empty frame gets an empty
 *    successful answer (new byte[0]);
 *  - any other service call gets the default value of its return type.
 *
 * Built on the framework's hidden API (Tag's hidden constructor, INfcTag,
 * TransceiveResult) as found in android-all 15 (API 35).
 *
 * Robolectric's own ShadowBasicTagTechnology turns connect / close /
 * isConnected into a bare flag that never reaches the tag service, after
 * which transceive throws IllegalStateException("Call connect() first!").
 * Tests that transceive must therefore also install {@link RealTagTechnology}:
 *   @Config(shadows = TagStub.RealTagTechnology.class)
 * or, for every test, in robolectric.properties:
 *   shadows=com.elvotro.nfc.stubs.TagStub$RealTagTechnology
 */
package com.elvotro.nfc.stubs;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Binder;
import android.os.Bundle;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import org.robolectric.annotation.Implements;

public final class TagStub {

    /** The id used by {@link #create()}: 7 bytes, as an ISO 14443-A / 15693 UID is 7 or 8. */
    public static final byte[] DEFAULT_ID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    /** NfcA extras: SAK 0x00 and ATQA 44 00 (a Type 2 tag's). */
    public static final short SAK = 0x00;
    public static final byte[] ATQA = {0x44, 0x00};
    /** NfcV extras. */
    public static final byte RESP_FLAGS = 0x00;
    public static final byte DSFID = 0x00;
    /** Ndef extras. */
    public static final int NDEF_MAX_LENGTH = 137;
    public static final int NDEF_TYPE = 2;           // Ndef.TYPE_2 (hidden constant)
    public static final int NDEF_CARD_STATE = Ndef.NDEF_MODE_READ_WRITE;

    /** Service handle and cookie given to the Tag (any value: the proxy accepts all). */
    public static final int SERVICE_HANDLE = 1;
    public static final long COOKIE = 1L;

    /** What the service answers to getTimeout and getMaxTransceiveLength. */
    public static final int TIMEOUT_MS = 618;
    public static final int MAX_TRANSCEIVE_LENGTH = 253;

    private static final String INFC_TAG_DESCRIPTOR = "android.nfc.INfcTag";

    private TagStub() {}

    /**
     * A shadow of android.nfc.tech.BasicTagTechnology with no methods of its own:
     * installed, it takes the place of Robolectric's built-in one, so the
     * framework's real connect / reconnect / close / isConnected / transceive run
     * against this tag's service.
     */
    @Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
    public static class RealTagTechnology {}

    /** A tag with {@link #DEFAULT_ID} and an empty NDEF message. */
    public static Tag create() {
        return create(DEFAULT_ID);
    }

    /** A tag with this id and an NDEF message of one empty record. */
    public static Tag create(byte[] id) {
        return create(id, emptyMessage());
    }

    /**
     * A tag with this id whose Ndef tech carries {@code message}
     * (what Ndef.getCachedNdefMessage and Ndef.getNdefMessage return; may be null).
     */
    public static Tag create(byte[] id, NdefMessage message) {
        if (id == null) throw new IllegalArgumentException("id is null");
        int[] techs = {TagTechnology.NFC_A, TagTechnology.NFC_V, TagTechnology.NDEF};

        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, SAK);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, ATQA.clone());

        Bundle nfcV = new Bundle();
        nfcV.putByte(NfcV.EXTRA_RESP_FLAGS, RESP_FLAGS);
        nfcV.putByte(NfcV.EXTRA_DSFID, DSFID);

        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, NDEF_MAX_LENGTH);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, NDEF_CARD_STATE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, NDEF_TYPE);

        Service service = new Service(techs, message);
        INfcTag proxy = (INfcTag) Proxy.newProxyInstance(
                INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class}, service);
        service.self = proxy;
        Tag tag = new Tag(id.clone(), techs, new Bundle[] {nfcA, nfcV, ndef},
                SERVICE_HANDLE, COOKIE, proxy);
        service.tag = tag;
        return tag;
    }

    /**
     * An Intent as the platform dispatches a discovered tag: {@code action}
     * (e.g. NfcAdapter.ACTION_TECH_DISCOVERED), EXTRA_TAG, EXTRA_ID and, when the
     * tag has an NDEF message, EXTRA_NDEF_MESSAGES.
     */
    public static Intent intent(String action, Tag tag) {
        Intent intent = new Intent(action);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_ID, tag.getId());
        Ndef ndef = Ndef.get(tag);
        NdefMessage msg = ndef == null ? null : ndef.getCachedNdefMessage();
        if (msg != null) intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {msg});
        return intent;
    }

    private static NdefMessage emptyMessage() {
        return new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null));
    }

    /** The tag service: what the NFC service would answer for a tag that is present. */
    private static final class Service implements InvocationHandler {
        private final int[] techs;
        private final NdefMessage message;
        volatile INfcTag self;
        volatile Tag tag;
        private Binder binder;

        Service(int[] techs, NdefMessage message) {
            this.techs = techs.clone();
            this.message = message;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                switch (name) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return "TagStub.INfcTag@" + Integer.toHexString(System.identityHashCode(proxy));
                }
            }
            switch (name) {
                case "connect":
                case "reconnect":
                case "setTimeout":
                case "ndefWrite":
                    return 0; // ErrorCodes.SUCCESS
                case "isPresent":
                case "isTagUpToDate":
                case "isNdef":
                    return true;
                case "getTechList":
                    return techs.clone();
                case "ndefRead":
                    return message;
                case "getTimeout":
                    return TIMEOUT_MS;
                case "getMaxTransceiveLength":
                    return MAX_TRANSCEIVE_LENGTH;
                case "rediscover":
                    return tag;
                case "transceive":
                    return transceive((byte[]) args[1]);
                case "asBinder":
                    return binder();
                default:
                    return defaultValue(method.getReturnType());
            }
        }

        private static TransceiveResult transceive(byte[] frame) {
            if (frame == null || frame.length == 0) {
                return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
            }
            if (frame.length > MAX_TRANSCEIVE_LENGTH) {
                return new TransceiveResult(TransceiveResult.RESULT_EXCEEDED_LENGTH, null);
            }
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[0]);
        }

        /** A local Binder that hands the proxy back, so a parcelled Tag keeps its service. */
        private synchronized Binder binder() {
            if (binder == null) {
                binder = new Binder();
                binder.attachInterface(self, INFC_TAG_DESCRIPTOR);
            }
            return binder;
        }

        private static Object defaultValue(Class<?> type) {
            if (!type.isPrimitive() || type == void.class) return null;
            if (type == boolean.class) return false;
            if (type == char.class) return (char) 0;
            if (type == byte.class) return (byte) 0;
            if (type == short.class) return (short) 0;
            if (type == int.class) return 0;
            if (type == long.class) return 0L;
            if (type == float.class) return 0f;
            return 0d;
        }
    }
}
