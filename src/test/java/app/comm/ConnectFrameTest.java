package app.comm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader's frame parsing after connecting: device information split over two reads behind
 * a false header, and a status frame dropped for its checksum.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectFrameTest {

  @Test
  public void deviceInfoFrameIsReadAcrossReadsAfterFalseHeaderAndBadChecksumIsDropped() {
    CommService service = new CommService(RuntimeEnvironment.getApplication());
    ServiceHelper.service = service;
    ServiceHelper.setState(new Notice("Gamma2 0451", "00:11:22:33:44:55"));
    final List<String> messages = new ArrayList<>();
    service.setHandler(new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        messages.add(msg.what + "/" + msg.arg1);
      }
    });
    service.buffer = new byte[2100];
    service.setPhase((byte) 4);

    byte[] info = new byte[29];
    info[0] = 0x55;
    info[1] = (byte) 0xAA;
    info[2] = 25;
    info[4] = 4;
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
    byte[] status = {0x55, (byte) 0xAA, 5, 0, 1, 3, 0, 0, 5};

    // "55 AA 05" then "55 AA" at offsets 3 and 4: the reader resynchronises on the second header
    byte[] first = new byte[3 + 12];
    first[0] = 0x55;
    first[1] = (byte) 0xAA;
    first[2] = 5;
    System.arraycopy(info, 0, first, 3, 12);
    byte[] rest = new byte[17 + status.length];
    System.arraycopy(info, 12, rest, 0, 17);
    System.arraycopy(status, 0, rest, 17, status.length);
    service.inStream = new SequenceInputStream(new ByteArrayInputStream(first), new ByteArrayInputStream(rest));
    new PacketReader(service).run();
    service.reset();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("G2-0451", ServiceHelper.statusText);
    assertEquals("1.0.4.2", ServiceHelper.detailText);
    assertEquals(2.5f, ServiceHelper.getState().level, 0f);
    // the status frame's checksum should be 4, so it brings no battery message; the end of the stream is a lost link
    assertEquals(List.of("4/-1", "2/3"), messages);
  }
}
