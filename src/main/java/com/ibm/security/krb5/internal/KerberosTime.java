/*
 * Represents a Kerberos timestamp as milliseconds since the epoch plus a separate
 * microseconds-within-the-second value, and converts it to and from the 15-character UTC
 * GeneralizedTime form. Decoding and encoding drop everything below the second; callers restore
 * that precision with setMicroSeconds from a message's microseconds field. Comparisons use both
 * stored values. The clock-skew checks use only the milliseconds and read their allowed skew from
 * the libdefaults configuration on every call.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * KerberosTime ::= GeneralizedTime, "YYYYMMDDHHMMSSZ" in UTC with no fraction (RFC 4120 section 5.2.3).
 * The microseconds within the second travel in separate fields of the messages.
 */
public class KerberosTime {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    // The clock skew allowed when libdefaults sets no clockskew, in seconds.
    private static final int DEFAULT_SKEW = 300;

    private long kerberosTime; // milliseconds since the epoch
    private int microSeconds;  // microseconds within the second

    public KerberosTime(long time) {
        kerberosTime = time;
        // The milliseconds within the second, scaled to microseconds; for example, 1234567 ms
        // gives 567000.
        microSeconds = (int) (time % 1000L) * 1000;
    }

    public KerberosTime(Date time) {
        this(time.getTime());
    }

    /**
     * The current time with microseconds, or the zero time.
     */
    public KerberosTime(boolean initToNow) {
        // With false both fields stay 0, so isZero returns true.
        if (initToNow) {
            Instant now = Instant.now();
            kerberosTime = now.toEpochMilli();
            microSeconds = now.getNano() / 1000;
        }
    }

    public KerberosTime(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_GeneralizedTime) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        String time = encoding.getAsString();
        // Exactly 15 characters: 14 digits for yyyyMMddHHmmss and a trailing Z, so fractions or
        // offsets fail here.
        if (time.length() != 15 || time.charAt(14) != 'Z') {
            throw new Asn1Exception(Krb5.ASN1_BAD_FORMAT);
        }
        try {
            // microSeconds stays 0, since the encoded form holds whole seconds only.
            kerberosTime = LocalDateTime.parse(time.substring(0, 14), FORMAT).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new Asn1Exception(Krb5.ASN1_BAD_FORMAT);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        out.putGeneralizedTime(toGeneralizedTimeString());
        return out.toByteArray();
    }

    public static KerberosTime parse(DerInputStream data, byte explicitTag, boolean optional) throws Asn1Exception, IOException {
        // For an optional field whose next tag number differs, the stream is left untouched and
        // null is returned.
        if (optional && (((byte) data.peekByte() & (byte) 0x1F) != explicitTag)) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & (byte) 0x1F)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return new KerberosTime(der.getData().getDerValue());
    }

    public String toGeneralizedTimeString() {
        // floorDiv rounds toward the earlier second for negative values; for example, -1500 ms
        // becomes second -2, not -1.
        return FORMAT.format(LocalDateTime.ofEpochSecond(Math.floorDiv(kerberosTime, 1000L), 0, ZoneOffset.UTC)) + "Z";
    }

    public Date toDate() {
        return new Date(kerberosTime);
    }

    public long getTime() {
        return kerberosTime;
    }

    public int getMicroSeconds() {
        return microSeconds;
    }

    /**
     * Sets the microseconds within the second (a message's cusec or usec field).
     */
    public void setMicroSeconds(int usec) {
        // Keeps the whole seconds and replaces the milliseconds with usec / 1000; for example,
        // 10999 ms with usec 250000 becomes 10250 ms.
        kerberosTime = Math.floorDiv(kerberosTime, 1000L) * 1000L + usec / 1000;
        microSeconds = usec;
    }

    public boolean isZero() {
        return kerberosTime == 0L && microSeconds == 0;
    }

    public boolean greaterThan(KerberosTime time) {
        return kerberosTime > time.kerberosTime
            || (kerberosTime == time.kerberosTime && microSeconds > time.microSeconds);
    }

    public boolean greaterThanWRTClockSkew(KerberosTime time) {
        // True only when this time is later than the argument by more than the skew; with the
        // default 300 s, a difference of exactly 300000 ms is still false.
        return kerberosTime - time.kerberosTime > getSkew() * 1000L;
    }

    public boolean inClockSkew() {
        // The bound is inclusive on both sides of the current wall-clock time.
        return Math.abs(kerberosTime - System.currentTimeMillis()) <= getSkew() * 1000L;
    }

    // libdefaults clockskew, in seconds
    private static int getSkew() {
        // Integer.MIN_VALUE marks "no value", whether the lookup throws or returns that value, and
        // selects DEFAULT_SKEW.
        int skew = Integer.MIN_VALUE;
        try {
            skew = Config.getInstance().getDefaultIntValue("clockskew", "libdefaults");
        } catch (KrbException e) {
            // the default applies
        }
        return skew == Integer.MIN_VALUE ? DEFAULT_SKEW : skew;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof KerberosTime)) {
            return false;
        }
        KerberosTime other = (KerberosTime) obj;
        return kerberosTime == other.kerberosTime && microSeconds == other.microSeconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(kerberosTime) * 31 + microSeconds;
    }

    @Override
    public String toString() {
        return toGeneralizedTimeString();
    }
}
