/*
 * Parses and verifies a dongle certificate in the constructor, leaving result 0 and the fields
 * filled on success and result 1 otherwise. The text is stripped of white space and upper-cased,
 * split at its last dash into body and check, and the body's CRC-32 must equal the hex check
 * before the five fields are parsed. Any parse error along the way is caught and marks the text
 * damaged.
 */
package dac.util;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.zip.CRC32;

/**
 * Reads a dongle certificate: the text {@code SERIAL-REGISTER-VALUE-SIM-YYYYMMDD-CHECK}, where
 * SERIAL is the dongle's serial number, REGISTER the option register to write, VALUE its value,
 * SIM how to apply it (2 = add to the blender count), YYYYMMDD the certificate date (UTC) and
 * CHECK the CRC-32 of the text before it in 8 hex digits. White space is ignored; text that does
 * not read so, or whose check differs, is damaged.
 */
public class CertificateDecoder {
    /** 0 when the text was read, 1 when it is damaged. */
    public int result = 1;
    /**
     * Meaningful only when result is 0; a failure after some fields were parsed leaves those
     * values set.
     */
    public long serial;
    public int register;
    public int value;
    public int sim;
    private long timestamp;

    public CertificateDecoder(String text) {
        try {
            // Upper-casing makes the hex check case-insensitive, and the CRC is taken over this
            // normalized text.
            String plain = text.replaceAll("\\s", "").toUpperCase();
            // With no dash, cut is -1, so the substring below throws and the text counts as
            // damaged.
            int cut = plain.lastIndexOf('-');
            String[] field = plain.substring(0, cut).split("-");
            CRC32 crc = new CRC32();
            crc.update(plain.substring(0, cut).getBytes(StandardCharsets.US_ASCII));
            // An empty or non-hex check makes parseLong throw, which the catch turns into result
            // 1; a wrong field count returns with result still 1.
            if (field.length != 5 || crc.getValue() != Long.parseLong(plain.substring(cut + 1), 16)) {
                return;
            }
            serial = Long.parseLong(field[0]);
            register = Integer.parseInt(field[1]);
            value = Integer.parseInt(field[2]);
            sim = Integer.parseInt(field[3]);
            // BASIC_ISO_DATE reads the eight digits as yyyyMMdd, and the time kept is that date's
            // start in UTC.
            timestamp = LocalDate.parse(field[4], DateTimeFormatter.BASIC_ISO_DATE)
                    .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            result = 0;
        } catch (RuntimeException e) {
            result = 1;
        }
    }

    /** The certificate date in milliseconds. */
    public long getTimestamp() {
        return timestamp;
    }
}
