/*
 * STAND-IN, not app code: a plain stand-in for the Bluetooth gamma detector, which these machines
 * lack. It runs inside a Robolectric process and plays the device on the other end of the RFCOMM
 * socket that app.comm.BluetoothConnectThread opens (Robolectric's ShadowBluetoothSocket gives
 * both ends of the socket's streams; the shadows are reached by reflection, since Robolectric is
 * not on the main class path). It also plays the radio during a search: when the app starts a
 * discovery, it announces itself (ACTION_FOUND) and ends the discovery.
 *
 * It reads the app's command frames (55 AA, length, type, payload, checksum) and answers each:
 * status with a battery code, gamma readings computed from the count rate it keeps, device
 * information naming its type, the spectrum exchange with the counts it accumulates over time,
 * the calibration write (0x05), which moves its energy scale, and the factory restore (0x08).
 */
package stubs.detector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;

/**
 * Answers from fixed and computed values, where a real detector would measure: the battery code is
 * always 4, and every count comes from countRate, with 85 % spread over an exponential continuum
 * and 15 % over a Gaussian line at K40_CHANNEL * gain. Because gain also stretches the continuum,
 * a calibration write or a factory restore shifts where counts fall in the next spectrum read.
 * Each channel is capped at 32767 when sent, and the live time is sent in whole seconds.
 */
public final class StandInDetector extends Thread
{
  public static final String NAME = "Gamma2 0451";
  public static final String ADDRESS = "00:11:22:33:44:55";

  /** Model text of the device information: the type, then the serial number. */
  static final String MODEL = "G2-0451";
  static final byte[] FIRMWARE = {1, 0, 4, 2};
  static final float FACTORY_GAIN = 1.0f;
  /** Channel of the K-40 line (1461 keV, 3 keV a channel) at the factory gain. */
  static final float K40_CHANNEL = 487f;
  /** 0..4 charge level, 5 charging: full. */
  static final byte BATTERY = 4;
  /** Counts per second for 0.01 µSv/h, sent in the device information. */
  static final float SENSITIVITY = 2.5f;

  private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  final Context context;
  final BluetoothAdapter adapter;
  final BluetoothDevice device;

  /** Mean count rate, counts per second. */
  public volatile float countRate = 30f;
  /** Energy scale: a line of channel c at the factory gain lies at c * gain. */
  public volatile float gain = FACTORY_GAIN;

  private volatile boolean inRange = true;
  private volatile boolean running = true;

  private volatile BluetoothSocket socket;
  private volatile boolean absent;
  private boolean linked;
  private InputStream fromApp;
  private OutputStream toApp;

  // command frame being assembled
  private final byte[] frame = new byte[64];
  private int pos, need;

  // spectrum portion accumulated since the last clear
  private final double[] counts = new double[1024];
  private final short[] sent = new short[1024];
  private double liveTime;
  private int sentTime;
  private long lastUpdate;
  private boolean started;

  //------------------------------------------------------------------------------------------------------------------

  private StandInDetector(Context context)
  {
    this.context = context.getApplicationContext();
    adapter = BluetoothAdapter.getDefaultAdapter();
    device = adapter.getRemoteDevice(ADDRESS);
    shadow(device, "setName", NAME);
    setName("StandInDetector");
    setDaemon(true);
  }

  /**
   * Puts the stand-in in range under NAME and ADDRESS: a search finds it and a connect to any
   * address reaches it. Call uninstall() when done.
   */
  public static StandInDetector install(Context context)
  {
    StandInDetector d = new StandInDetector(context);
    d.start();
    return d;
  }

  /**
   * Out of range, a search does not find it, a connect fails and a running link ends as if the
   * stream were cut.
   */
  public void setInRange(boolean value)
  {
    inRange = value;
    // returns once the socket is in the new state
    for (int i = 0; i < 200 && isAlive() && (socket == null || absent == value); i++) {
      try {
        Thread.sleep(10);
      }
      catch (InterruptedException e) {
        return;
      }
    }
  }

  public void uninstall()
  {
    setInRange(false);
    running = false;
    interrupt();
    try {
      join(1000);
    }
    catch (InterruptedException e) {
    }
  }

  //------------------------------------------------------------------------------------------------------------------

  @Override
  public void run()
  {
    try {
      while (running) {
        if (adapter.isDiscovering()) {
          discover();
        }
        try {
          serve();
        }
        catch (IOException e) {
          drop();
        }
        Thread.sleep(20);
      }
    }
    catch (InterruptedException e) {
    }
    closeLink();
  }

  /** The radio's side of a discovery: announces this device, if in range, and ends the discovery. */
  private void discover() throws InterruptedException
  {
    context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
    if (inRange) {
      Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
      found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
      found.putExtra(BluetoothDevice.EXTRA_NAME, device.getName());
      context.sendBroadcast(found);
    }
    Thread.sleep(500);
    adapter.cancelDiscovery();
    context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
  }

  /**
   * Keeps the one RFCOMM socket of the process ready: open while in range, closed (so that a
   * connect fails) while out of range. Once the app has connected, answers its frames. A socket
   * that the app has closed, seen connected or not, is let go, so that the next connect gets a new one.
   */
  private void serve() throws IOException
  {
    if (socket == null) {
      BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
      fromApp = (InputStream) shadow(s, "getOutputStreamSink");
      toApp = (OutputStream) shadow(s, "getInputStreamFeeder");
      absent = !inRange;
      linked = false;
      if (absent) {
        s.close();
      }
      socket = s;
      return;
    }
    if (absent == inRange) {
      // moved into or out of range: a link in progress ends with the end of its stream
      drop();
      return;
    }
    if (absent) {
      return;
    }
    if (!linked) {
      if (socket.isConnected()) {
        // a new connection
        linked = true;
        pos = 0;
        started = false;
      }
      else if (closed(socket)) {
        // the app connected and closed between two looks: let go of the closed socket
        drop();
      }
      return;
    }
    if (!socket.isConnected()) {
      // the app has hung up
      drop();
      return;
    }
    int n = fromApp.available();
    if (n > 0) {
      byte[] bytes = new byte[n];
      n = fromApp.read(bytes);
      for (int i = 0; i < n; i++) {
        take(bytes[i]);
      }
    }
  }

  private void closeLink()
  {
    try {
      if (toApp != null) {
        toApp.close();
      }
    }
    catch (IOException e) {
    }
  }

  /** Ends the link and frees the socket, so that the next connect gets a new one. */
  private void drop()
  {
    closeLink();
    socket = null;
    toApp = null;
    try {
      Class.forName("org.robolectric.shadows.ShadowBluetoothDevice").getMethod("reset").invoke(null);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  //------------------------------------------------------------------------------------------------------------------

  /** Assembles a command frame byte by byte; a frame with a wrong checksum gets no answer. */
  private void take(byte b) throws IOException
  {
    if (pos < 2) {
      // header 55 AA; a 55 may start a new header at any time
      if (b == (pos == 0 ? 0x55 : (byte) 0xAA)) {
        frame[pos++] = b;
      }
      else {
        pos = b == 0x55 ? 1 : 0;
      }
      return;
    }
    frame[pos++] = b;
    if (pos == 4) {
      need = (frame[2] & 0xFF | (frame[3] & 0xFF) << 8) + 4;
      if (need < 6 || need > frame.length) {
        pos = 0;
      }
    }
    else if (pos > 4 && pos == need) {
      pos = 0;
      if (checksum(frame, need) == frame[need - 1]) {
        answer(frame[4], frame[5], frame[6]);
      }
    }
  }

  private void answer(byte type, byte p1, byte p2) throws IOException
  {
    byte[] reply;
    switch (type) {
      case 0x01:
        // status: the battery code
        reply = frame(1, 9);
        reply[5] = BATTERY;
        break;
      case 0x02: {
        // reading: dose rate and count rate
        short cps = (short) Math.round(countRate);
        reply = frame(2, 16);
        putFloat(reply, 5, doseRate(cps));
        putShort(reply, 9, cps);
        break;
      }
      case 0x03:
        reply = spectrum(p1, p2);
        break;
      case 0x04:
        // information: model text (reversed), firmware, sensitivity
        reply = frame(4, 29);
        for (int i = 0; i < 7; i++) {
          reply[11 - i] = (byte) MODEL.charAt(i);
        }
        System.arraycopy(FIRMWARE, 0, reply, 12, 4);
        putFloat(reply, 16, SENSITIVITY);
        break;
      case 0x05: {
        // calibration: the K-40 line was found in channel ch; the scale moves it to its own channel
        int ch = p2 & 0xFF | (frame[7] & 0xFF) << 8;
        reply = frame(5, 9);
        if (p1 == 1 && ch > 0 && ch < 1000) {
          gain = gain * K40_CHANNEL / ch;
          reply[5] = 1;
        }
        break;
      }
      case 0x08:
        // factory restore
        gain = FACTORY_GAIN;
        reply = frame(8, 8);
        break;
      default:
        // 0x06 and unknown commands get no answer; 0x06 ends the spectrum accumulation
        started = false;
        return;
    }
    reply[reply.length - 1] = checksum(reply, reply.length);
    toApp.write(reply);
    toApp.flush();
  }

  /**
   * The spectrum exchange: (1,0) starts, (0,0) reads chunk 0 with the counts, (0,1) reads chunk 1
   * with count rate, live time and dose rate, (2,0) stops and clears what was read.
   */
  private byte[] spectrum(byte p1, byte p2)
  {
    byte[] reply = frame(3, 8);
    if (p1 == 1) {
      started = true;
      lastUpdate = System.currentTimeMillis();
      Arrays.fill(counts, 0);
      liveTime = 0;
      reply[5] = 1;
    }
    else if (p1 == 2) {
      // the portion read is taken away; what came in since stays for the next one
      for (int i = 0; i < 1024; i++) {
        counts[i] -= sent[i];
        sent[i] = 0;
      }
      liveTime -= sentTime;
      sentTime = 0;
      reply[5] = 2;
    }
    else if (!started) {
      reply[5] = 3;
    }
    else if (p2 == 0) {
      accumulate();
      reply = frame(3, 2056);
      for (int i = 0; i < 1024; i++) {
        sent[i] = (short) Math.min(32767, (int) counts[i]);
        putShort(reply, 7 + 2 * i, sent[i]);
      }
      sentTime = (int) liveTime;
    }
    else {
      short cps = (short) Math.round(countRate);
      reply = frame(3, 18);
      reply[6] = 1;
      putShort(reply, 7, cps);
      putShort(reply, 9, (short) sentTime);
      putFloat(reply, 11, doseRate(cps));
    }
    return reply;
  }

  /** Adds the counts of the time since the last call, spread over the channels by the lines. */
  private void accumulate()
  {
    long now = System.currentTimeMillis();
    double dt = (now - lastUpdate) / 1000.0;
    lastUpdate = now;
    liveTime += dt;
    double continuum = 0;
    double[] shape = new double[1000];
    for (int i = 1; i < 1000; i++) {
      shape[i] = Math.exp(-i / (150.0 * gain));
      continuum += shape[i];
    }
    for (int i = 1; i < 1000; i++) {
      counts[i] += dt * countRate * (0.85 * shape[i] / continuum + 0.15 * line(i, K40_CHANNEL * gain));
    }
  }

  /** Share of a line at channel c that falls into channel i (Gaussian, 3 % wide). */
  private static double line(int i, double c)
  {
    double sigma = 0.03 * c;
    double x = (i - c) / sigma;
    return Math.exp(-x * x / 2) / (sigma * Math.sqrt(2 * Math.PI));
  }

  private float doseRate(short cps)
  {
    return cps / (SENSITIVITY * 100f);
  }

  //------------------------------------------------------------------------------------------------------------------

  private static byte[] frame(int type, int total)
  {
    byte[] f = new byte[total];
    f[0] = 0x55;
    f[1] = (byte) 0xAA;
    f[2] = (byte) (total - 4);
    f[3] = (byte) ((total - 4) >> 8);
    f[4] = (byte) type;
    return f;
  }

  /** Sum of the bytes from the type up to the checksum, modulo 256. */
  private static byte checksum(byte[] f, int total)
  {
    byte sum = 0;
    for (int i = 4; i < total - 1; i++) {
      sum += f[i];
    }
    return sum;
  }

  private static void putShort(byte[] f, int at, short v)
  {
    f[at] = (byte) v;
    f[at + 1] = (byte) (v >> 8);
  }

  private static void putFloat(byte[] f, int at, float v)
  {
    int bits = Float.floatToIntBits(v);
    for (int i = 0; i < 4; i++) {
      f[at + i] = (byte) (bits >> 8 * i);
    }
  }

  /** Whether the app has closed s: the shadow keeps the socket's state in a field with no getter. */
  private static boolean closed(BluetoothSocket s)
  {
    try {
      Object shadow = extract(s);
      Field state = shadow.getClass().getDeclaredField("state");
      state.setAccessible(true);
      return "CLOSED".equals(String.valueOf(state.get(shadow)));
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("the stand-in detector needs Robolectric's Bluetooth shadows", e);
    }
  }

  private static Object extract(Object o) throws ReflectiveOperationException
  {
    return Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, o);
  }

  /** Calls a method of the Robolectric shadow of o. */
  private static Object shadow(Object o, String method, Object... args)
  {
    try {
      Object s = extract(o);
      Class<?>[] types = new Class<?>[args.length];
      for (int i = 0; i < args.length; i++) {
        types[i] = args[i].getClass();
      }
      return s.getClass().getMethod(method, types).invoke(s, args);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("the stand-in detector needs Robolectric's Bluetooth shadows", e);
    }
  }
}
