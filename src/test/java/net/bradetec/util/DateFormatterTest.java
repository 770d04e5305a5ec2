/*
 * Tests DateFormatter on fixed inputs: byte sizes turned into a number and a unit, dates and times
 * from epoch seconds or milliseconds, EXIF time parsing, an address turned into text and back into
 * short names, and SHA-256 hashes of files. setUp sets the JVM-wide default locale to US and the
 * default time zone to UTC, so the expected strings do not depend on the machine running the
 * tests. tearDown puts back the defaults that setUp saved.
 */
package net.bradetec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.location.Address;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateFormatterTest {
    /** 2014-08-01 12:00:00 UTC. */
    private static final int AUG_1_2014_NOON = 1406894400;

    /**
     * Defaults found before each test, kept so tearDown can restore them.
     */
    private Locale locale;
    private TimeZone zone;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        zone = TimeZone.getDefault();
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        // The defaults are JVM-wide, so restoring them keeps later tests in the same JVM from
        // inheriting US/UTC.
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    @Test
    public void formatSizeGivesNumberSpaceUnit() {
        assertEquals("0 B", DateFormatter.formatSize(0));
        // 1023 is still shown in bytes; the unit changes only from 1024 on.
        assertEquals("1023 B", DateFormatter.formatSize(1023));
        // 1536 / 1024 = 1.5, shown with one decimal.
        assertEquals("1.5 KB", DateFormatter.formatSize(1536));
        // An exact 2 GiB is shown as "2", with no ".0".
        assertEquals("2 GB", DateFormatter.formatSize(2L * 1024 * 1024 * 1024));
        // The clean-up screens split the text on the space into number and unit.
        String[] parts = DateFormatter.formatSize(3435973836L).split(" ");
        // 3435973836 / 1073741824 ≈ 3.19999999993, which rounds to "3.2" rather than being cut
        // down to "3.1".
        assertEquals("3.2", parts[0]);
        assertEquals("GB", parts[1]);
    }

    @Test
    public void formatDateShowsTheDayOfEpochSeconds() {
        assertEquals("Aug 1, 2014", DateFormatter.formatDate(AUG_1_2014_NOON));
        // The long overload format gives the same date as formatDate for the same seconds.
        assertEquals("Aug 1, 2014", DateFormatter.format((long) AUG_1_2014_NOON));
        assertEquals("2014-08-01 12:00:00", DateFormatter.formatTime(AUG_1_2014_NOON));
        // The same instant given in milliseconds as a long gives the same text as the seconds
        // value.
        assertEquals("2014-08-01 12:00:00", DateFormatter.formatTime(AUG_1_2014_NOON * 1000L));
    }

    @Test
    public void parseExifTimeGivesSecondsOrMinusOne() {
        // The colon-separated EXIF date is read with the UTC default that setUp sets, so it gives
        // the constant exactly.
        assertEquals(AUG_1_2014_NOON, DateFormatter.parseExifTime("2014:08:01 12:00:00"));
        // An all-zero EXIF date gives -1, just as text that cannot be parsed does.
        assertEquals(-1, DateFormatter.parseExifTime("0000:00:00 00:00:00"));
        assertEquals(-1, DateFormatter.parseExifTime("yesterday"));
    }

    @Test
    public void storedAddressParsesBackToShortNames() {
        Address address = new Address(Locale.US);
        address.setLocality("Paris");
        address.setAdminArea("Ile-de-France");
        address.setCountryName("France");

        // Round trip: formatAddress turns the address into text, and parseLocation reads it back.
        // The short names keep the locality and the country and leave out the admin area.
        Pair<String, String> names = DateFormatter.parseLocation(DateFormatter.formatAddress(address)).parseToShortNames();
        assertEquals("Paris", names.first);
        assertEquals("France", names.second);

        // From plain comma-separated text, the short names are Rome and Italy, and the middle part
        // Lazio is dropped.
        names = DateFormatter.parseLocationInfo("Rome, Lazio, Italy").parseToShortNames();
        assertEquals("Rome", names.first);
        assertEquals("Italy", names.second);
        // An empty location string gives null.
        assertNull(DateFormatter.parseLocation(""));
    }

    @Test
    public void fileHashIsSha256OfContentsOrNull() throws Exception {
        File file = File.createTempFile("hash", ".txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("abc".getBytes("UTF-8"));
        out.close();

        // The expected value is the standard SHA-256 digest of "abc", written in uppercase hex by
        // toHexString.
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
                DateFormatter.toHexString(DateFormatter.fileHash(file.getPath())));
        // A path to a file that does not exist gives null instead of throwing.
        assertNull(DateFormatter.fileHash(new File(file.getParent(), "missing.bin").getPath()));
        // The temp file is deleted only when every assertion before this line passes.
        file.delete();
    }
}
