/*
 * Robolectric tests of the detector link. They cover command framing with a checksum, the
 * PacketReader that resynchronises on headers and stores readings, dose-rate and cps formatting,
 * and how the poll task counts missed replies. The reader tests set a CommService's buffer, phase,
 * model and input stream by hand, then run the reader once over a finite stream. Results reach the
 * test through the service's model, through ServiceHelper statics, or as messages posted to a
 * main-looper handler that the test drains with idle.
 */
package app.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommServiceTest {

    /**
     * Keeps only the low 8 bits of each int, so values such as 0xAA and shifted float bits can be
     * listed without casts.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void framesCarryLengthAndChecksum() {
        // Each expected frame is 55 AA, then a little-endian length counting the bytes from the
        // command byte to the end, then the command, its payload and a final byte equal to the low
        // byte of the sum from the command on: 0x06 + 0x99 + 0x66 = 0x105 gives 05.
        assertArrayEquals(bytes(0x55, 0xAA, 0x04, 0x00, 0x06, 0x99, 0x66, 0x05), CommService.buildCommand((byte) 0x06));
        assertArrayEquals(bytes(0x55, 0xAA, 0x05, 0x00, 0x01, 0, 0, 0, 0x01), CommService.buildCommand((byte) 0x01));
        assertArrayEquals(bytes(0x55, 0xAA, 0x03, 0x00, 0x04, 0x00, 0x04), CommService.buildCommand((byte) 0x04));
        assertArrayEquals(bytes(0x55, 0xAA, 0x06, 0x00, 0x08, 0xA7, 0xB7, 0xC7, 0xD7, 0x04), CommService.buildCommand((byte) 0x08));
        // The set command is byte 03 followed by the two arguments, so 03 + 02 + 01 gives 06.
        assertArrayEquals(bytes(0x55, 0xAA, 0x04, 0x00, 0x03, 0x02, 0x01, 0x06), CommService.buildSetCommand((byte) 2, (byte) 1));
        // Command 0x07 yields an empty array, not a frame.
        assertEquals(0, CommService.buildCommand((byte) 0x07).length);
    }

    @Test
    public void readerResyncsOnHeaderAndStoresReading() {
        Context context = RuntimeEnvironment.getApplication();
        CommService service = new CommService(context);
        ServiceHelper.service = service;
        service.model = new GammaReading();
        // The buffer and phase are set by hand; no connection runs in this test.
        service.buffer = new byte[2100];
        service.phase = 2;
        int bits = Float.floatToIntBits(0.25f);
        // Length 0x0C covers the command, four little-endian float bytes, cps 2C 01 (0x012C =
        // 300), four zeros and the checksum slot at index 15.
        byte[] frame = bytes(0x55, 0xAA, 0x0C, 0x00, 0x02, bits, bits >> 8, bits >> 16, bits >> 24, 0x2C, 0x01, 0, 0, 0, 0, 0);
        // The checksum is computed over the filled frame and written into its last slot.
        frame[15] = CommService.checksum(frame);
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        // a stray header before the frame
        in.write(0x55);
        in.write(0xAA);
        in.write(frame, 0, frame.length);
        service.inStream = new ByteArrayInputStream(in.toByteArray());
        // Running the reader once consumes the whole stream, including the stray header, and
        // leaves the reading in the service's model.
        new PacketReader(service).run();
        assertEquals(0.25f, service.model.doseRate, 0f);
        assertEquals(300, service.model.intensity);
    }

    @Test
    public void doseRateAndCpsFormatting() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(c.getString(com.lordalin.apps.virtuoso.R.string.dash), ServiceHelper.formatDoseRate(-1, c));
        assertEquals(String.format("%1.2f", 9.99f), ServiceHelper.formatDoseRate(9.994f, c));
        assertEquals(String.format("%2.1f", 10.0f), ServiceHelper.formatDoseRate(9.996f, c));
        assertEquals("50", ServiceHelper.formatDoseRate(51f, c));
        assertEquals("30 cps", ServiceHelper.formatCps(c, (short) 30));
        assertEquals(c.getString(com.lordalin.apps.virtuoso.R.string.dash), ServiceHelper.formatCps(c, (short) -1));
    }

    @Test
    public void missedRepliesGiveNoReadingThenAntennaWarningExceptInDemo() {
        CommService service = new CommService(RuntimeEnvironment.getApplication());
        final List<Integer> args = new ArrayList<Integer>();
        service.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Records only messages with what 6, together with their arg1.
                if (msg.what == 6) args.add(msg.arg1);
            }
        });
        CommandTask poll = new CommandTask(service, 2);
        ServiceHelper.demoMode = false;
        // Six unanswered polls produce four what-6 messages: two with arg1 0 followed by two with
        // arg1 1.
        for (int i = 0; i < 6; i++) poll.run();
        // The handler's messages are queued on the main looper and are delivered only when the
        // test idles it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(0, 0, 1, 1), args);

        ServiceHelper.demoMode = true;
        // In demo mode one more unanswered poll adds no message, so the count stays at 4.
        poll.run();
        shadowOf(Looper.getMainLooper()).idle();
        // Resets the static flag so that later tests do not inherit demo mode.
        ServiceHelper.demoMode = false;
        assertEquals(4, args.size());
    }

    /** Device information split over two reads behind a false header; a status frame dropped for its checksum. */
    @Test
    public void deviceInfoFrameIsReadAcrossReadsAfterFalseHeaderAndBadChecksumIsDropped() {
        CommService service = new CommService(RuntimeEnvironment.getApplication());
        ServiceHelper.service = service;
        // Seeds ServiceHelper's state; the info frame later overwrites its sensitivity with 2.5.
        ServiceHelper.setState(new DetectorInfo("Gamma2 0451", "00:11:22:33:44:55"));
        final List<String> messages = new ArrayList<>();
        service.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what + "/" + msg.arg1);
            }
        });
        service.buffer = new byte[2100];
        service.setPhase((byte) 4);

        // A 29-byte frame: header, length 25, command 4, the model text stored reversed in bytes
        // 5..11, version bytes in 12..15, a sensitivity float in 16..19, zeros, and the checksum
        // at 28.
        byte[] info = Arrays.copyOf(bytes(0x55, 0xAA, 25, 0, 4), 29);
        byte[] model = "G2-0451".getBytes();
        for (int i = 0; i < 7; i++) {
            info[11 - i] = model[i];
        }
        info[12] = 1;
        info[14] = 4;
        info[15] = 2;
        int bits = Float.floatToIntBits(2.5f);
        for (int i = 0; i < 4; i++) {
            info[16 + i] = (byte) (bits >> 8 * i);
        }
        info[28] = CommService.checksum(info);
        byte[] status = bytes(0x55, 0xAA, 5, 0, 1, 3, 0, 0, 5);

        // "55 AA 05" then "55 AA" at offsets 3 and 4: the reader resynchronises on the second header
        byte[] first = Arrays.copyOf(bytes(0x55, 0xAA, 5), 3 + 12);
        // The first read carries the false 55 AA 05 and then only the first 12 info bytes, so the
        // frame is incomplete when that read ends.
        System.arraycopy(info, 0, first, 3, 12);
        // The second read carries the remaining 17 info bytes, followed by the status frame.
        byte[] rest = new byte[17 + status.length];
        System.arraycopy(info, 12, rest, 0, 17);
        System.arraycopy(status, 0, rest, 17, status.length);
        // SequenceInputStream returns the two arrays as separate reads, so the reader has to join
        // one frame across both.
        service.inStream = new SequenceInputStream(new ByteArrayInputStream(first), new ByteArrayInputStream(rest));
        new PacketReader(service).run();
        // reset runs once the stream has ended; idle then delivers everything the reader posted.
        service.reset();
        shadowOf(Looper.getMainLooper()).idle();

        // The reversed model bytes come back in their original order.
        assertEquals("G2-0451", ServiceHelper.serialNumber);
        assertEquals("1.0.4.2", ServiceHelper.firmwareVersion);
        assertEquals(2.5f, ServiceHelper.getState().sensitivity, 0f);
        // the status frame's checksum should be 4, so it brings no battery message; the end of the stream is a lost link
        assertEquals(List.of("4/-1", "2/3"), messages);
    }
}
