/*
 * Runs the Bluetooth link to a detector and assembles what a finished test reports. restart resets
 * everything and starts a BluetoothConnectThread (stage 1). startConnected then moves to stage 2
 * and starts a PacketReader plus a Timer whose CommandTask and period are chosen from the current
 * status, so startPolling must be called again for a new status to take effect. Outgoing frames
 * come from buildCommand and buildSetCommand and leave only through sendBytes, and only in stage
 * 2; events reach the UI as Handler messages, with what 2 carrying the link state. reset tears
 * down threads, timer, streams, socket and the shared ServiceHelper calculation groups, so
 * describeTest, buildParams and buildResults, which read those groups by testKind, must run before
 * it.
 */
package app.comm;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;

import com.lordalin.apps.virtuoso.ConnectingActivity;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.sqlite.TestParams;
import com.lordalin.apps.virtuoso.sqlite.TestResult;
import com.lordalin.apps.virtuoso.track.TrackSession;

import logging.Logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public final class CommService {
    /**
     * Size of the byte array restart allocates for buffer; reset drops that array again.
     */
    private static final int BUFFER_SIZE = 2100;
    private static final String _LOG = "_COMM SERVICE_";
    /**
     * Static, so they are shared by every instance and set by whichever constructor ran last;
     * saveSpectrum and deleteSpectrumFile need them set first.
     */
    public static File documentsDir;
    public static File filesDir;
    boolean running;
    byte[] buffer;
    /**
     * Every outgoing message goes through this; senders lock on the Handler object itself, and
     * setHandler takes the same lock, so it cannot swap the handler while a message is being
     * posted.
     */
    Handler handler;
    InputStream inStream;
    int retries;
    OutputStream outStream;
    /**
     * 0 after reset, 1 from startConnecting while the connect thread runs, 2 from startConnected;
     * sendBytes writes only in stage 2.
     */
    private byte stage;
    /**
     * Read only by startPolling to pick the polling task and period; reset sets it to 0 and
     * startConnected to 1.
     */
    private byte status;
    private byte level;
    BluetoothConnectThread connectThread;
    private PacketReader readerThread;
    private PowerManager.WakeLock wakeLock;
    byte flagT;
    byte flagQ;
    byte phase;
    short counterShort;
    BluetoothSocket socket;
    Timer timer;
    TimerTask pollTask;
    /**
     * 0 to 5; selects which ServiceHelper calculation group and which casts describeTest,
     * formatLabel, buildParams and buildResults use.
     */
    public byte testKind;
    public String calculationInfo;
    public GammaReading model;
    public TrackSession tracker;
    public String yesNoFileName;
    public String trendFileName;
    /**
     * Name of the document file that saveSpectrum appends to; it must be set before saveSpectrum
     * runs.
     */
    public String spectrumFileName;
    byte subMode;
    /**
     * 0, 1 or 2, as set by setSpectrumRead, setSpectrumStart and setSpectrumDone; sent with
     * subMode as the two parameter bytes of the 0x03 set command.
     */
    byte mode;

    public CommService(Context context) {
        retries = 0;
        inStream = null;
        outStream = null;
        // Level starts at -1 and stage at 0, the same idle stage that reset sets.
        setLevel((byte) -1);
        setStage((byte) 0);
        setHandler(null);
        retries = 0;
        running = false;
        flagT = 0;
        testKind = 0;

        // Private app storage, which holds the working copy spectrum.sph.
        filesDir = context.getFilesDir();
        if (!filesDir.exists()) {
            if (!filesDir.mkdirs()) {
                Logger.log("", "App files directory not created");
            }
        }

        // App-specific external Documents directory, which holds the per-test spectrum file named
        // by spectrumFileName.
        documentsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (!documentsDir.exists()) {
            if (!documentsDir.mkdirs()) {
                Logger.log("", "Ext files directory not created");
            }
        }
    }

    final void onConnectionLost() {
        // Error code 0x03 marks a lost link, against 0x01 for a failed connect; it is set before
        // reset so it is already in place when the handler receives the message.
        ServiceHelper.connectionErrorCode = 0x03;

        reset();
        try {
            if (handler != null) {
                synchronized (handler) {
                    // Message what 2 with arg1 3 tells the UI the link dropped; a failure to post
                    // is swallowed because the teardown has already happened.
                    handler.obtainMessage(2, 0x03, -1).sendToTarget();
                }
            }
        } catch (Exception ignored) {
        }
    }

    static byte[] buildCommand(byte code) {
        byte[] data = new byte[0];
        // Each frame starts 0x55 0xAA, then a length low byte and high byte counting the bytes
        // from index 4 through the checksum, e.g. 4 for an 8-byte frame. The high byte divides by
        // 256.0 and truncates, so it is 0 for every length here. An unknown code matches no case
        // and returns the empty array.
        switch (code) {
            // Init frame used by sendInit; its checksum is 0x06 + 0x99 + 0x66 = 0x105, kept as
            // 0x05.
            case 0x06:
                data = new byte[0x08];
                data[0] = 0x55;
                data[1] = (byte) 0xAA;
                data[2] = 0x04;
                data[3] = (byte) ((0x04 / 256.0));
                data[4] = 0x06;
                data[5] = (byte) 0x99;
                data[6] = (byte) 0x66;
                // checksum
                data[7] = checksum(data);
                break;
            // Code 0x04 with one zero byte, so the checksum is just 0x04.
            case 0x04:
                data = new byte[7];
                data[0] = 0x55;
                data[1] = (byte) 0xAA;
                data[2] = 0x03;
                data[3] = (byte) ((0x03 / 256.0));
                data[4] = 0x04;
                data[5] = 0x00;
                // checksum
                data[6] = checksum(data);
                break;
            // Code 0x08 with four fixed bytes; 0x08 + 0xA7 + 0xB7 + 0xC7 + 0xD7 = 0x304, which
            // wraps to a checksum of 0x04.
            case 0x08:
                data = new byte[0x0A];
                data[0] = 0x55;
                data[1] = (byte) 0xAA;
                data[2] = 0x06;
                data[3] = (byte) ((0x06 / 256.0));
                data[4] = 0x08;
                data[5] = (byte) 0xA7;
                data[6] = (byte) 0xB7;
                data[7] = (byte) 0xC7;
                data[8] = (byte) 0xD7;
                // checksum
                data[9] = checksum(data);
                break;
            // Codes 0x01 and 0x02 carry only zero bytes (three and two of them), so each checksum
            // equals the code.
            case 0x01:
                data = new byte[0x09];
                data[0] = 0x55;
                data[1] = (byte) 0xAA;
                data[2] = 0x05;
                data[3] = (byte) ((0x05 / 256.0));
                data[4] = 0x01;
                data[7] = 0x00;
                data[6] = 0x00;
                data[5] = 0x00;
                // checksum
                data[8] = checksum(data);
                break;
            case 0x02:
                data = new byte[0x08];
                data[0] = 0x55;
                data[1] = (byte) 0xAA;
                data[2] = 0x04;
                data[3] = (byte) ((0x04 / 256.0));
                data[4] = 0x02;
                data[6] = 0x00;
                data[5] = 0x00;
                // checksum
                data[7] = checksum(data);
                break;
        }
        return data;
    }

    public static byte[] buildSetCommand(byte p1, byte p2) {
        // Same framing as buildCommand with code 0x03 and two parameter bytes. For example, after
        // setSpectrumStart, mode 1 and subMode 0 give the checksum 0x03 + 0x01 + 0x00 = 0x04.
        byte[] data = new byte[0x08];
        data[0] = 0x55;
        data[1] = (byte) 0xAA;
        data[2] = 0x04;
        data[3] = (byte) ((0x04 / 256.0));
        data[4] = 0x03;
        data[5] = p1;
        data[6] = p2;
        // checksum
        data[7] = checksum(data);

        return data;
    }

    public static void deleteSpectrumFile() {
        File file = new File(filesDir, "spectrum.sph");
        // Removes only the private working copy; the copy in documentsDir is kept, and the result
        // of delete is not checked.
        if (file.exists()) {
            file.delete();
        }
    }

    // Sum of the bytes after the 4-byte header, excluding the last (checksum) byte
    public static byte checksum(byte[] data) {
        // Byte addition wraps modulo 256, so 0xFF plus 0x02 gives 0x01; arrays of five bytes or
        // fewer skip the loop and return 0.
        byte checksum = 0;

        for (int i = 4; i < data.length - 1; i++) {
            checksum += data[i];
        }

        return checksum;
    }

    /**
     * Does the same as onConnectionLost but with code 0x01. The service is passed in because this method
     * is static.
     */
    static void onConnectFailed(CommService service) {
        // Code 0x01 separates a failed connect from a lost link (0x03).
        ServiceHelper.connectionErrorCode = 0x01;

        service.reset();
        try {
            if (service.handler != null) {
                synchronized (service.handler) {
                    service.handler.obtainMessage(2, 0x01, -1).sendToTarget();
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final void abort() {
        try {
            // The flag is raised before reset, because reset interrupts connectThread and then
            // drops the only reference to it.
            if (connectThread != null) {
                connectThread.cancelled = true;
            }
            reset();
        } catch (Exception ignored) {
        }
    }

    public final void closeStreams() {
        // Each stream and the socket are closed independently and nulled in finally, so a failing
        // close neither blocks the others nor leaves a stale reference for the next call.
        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException e) {
                Logger.log(_LOG, "closing in stream error_" + e.getMessage());
            } finally {
                inStream = null;
            }
        }
        if (outStream != null) {
            try {
                outStream.close();
            } catch (IOException e) {
                Logger.log(_LOG, "closing out stream error_" + e.getMessage());
            } finally {
                outStream = null;
            }
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.log(_LOG, "closing socket IOException_" + e.getMessage());
            } catch (Exception e) {
                Logger.log(_LOG, "closing socket Exception_" + e.getMessage());
            } finally {
                socket = null;
            }
        }
    }

    public final synchronized void startConnecting() {
        // No earlier connect thread is stopped here; restart calls reset first for that.
        setStage((byte) 1);

        connectThread = new BluetoothConnectThread(this);
        connectThread.start();

    }

    final synchronized void startConnected() {
        // Because this method and sendBytes both lock on this, sendBytes sees stage 2 and the new
        // readerThread together or neither.
        setStage((byte) 2);
        setStatus((byte) 1);
        // Status 1 must be in place before startPolling, which picks CommandTask 3 every 500 ms
        // for it.
        setPhase((byte) 4);

        readerThread = new PacketReader(this);
        readerThread.start();

        startPolling();

        try {
            if (handler != null) {
                synchronized (handler) {
                    // Message what 2 with arg1 2 reports the connected state to the UI.
                    handler.obtainMessage(2, 2, -1).sendToTarget();
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final String describeTest(Context context) {
        // Builds newline-separated lines: the nuclides, the test type, then a group line and a
        // detail line only when they are non-empty. Unknown kinds yield only the two first labels
        // with empty values. The calculation group for the kind must be non-null and hold the cast
        // types, which reset does not keep.
        String result = context.getString(R.string.testedNuclides) + ": ";
        String nuclides;
        String title = "";
        String title2 = "";
        String qwerty = "";

        switch (testKind) {
            case 0:
                nuclides = context.getString(R.string.nuclideCs);
                title = context.getString(R.string.specVolAct);
                title2 = ServiceHelper.getSurfaceName(context, ((ActivityCalculator) ServiceHelper.calcGroupB.model).direction);
                qwerty = context.getString(R.string.titleObjThick) + ": " + ServiceHelper.formatCm(context, ((ActivityCalculator) ServiceHelper.calcGroupB.model).radius) + "\n" + context.getString(R.string.titleObjPosition) + ": " + context.getString(((ActivityCalculator) ServiceHelper.calcGroupB.model).step == 0 ? R.string.detectorOneSide : R.string.detectorTwoSides);
                break;
            case 1:
                nuclides = context.getString(R.string.nuclideCs);
                title = context.getString(R.string.surfAct);
                title2 = ServiceHelper.getSurfaceName(context, ((ParamSet) ServiceHelper.calcGroupC.model).index);
                // A count of exactly 10 selects the first height label; any other value selects
                // the second.
                qwerty = context.getString(R.string.detectorHeight) + ": " + context.getString(((ParamSet) ServiceHelper.calcGroupC.model).count == 10 ? R.string.surfHeight1 : R.string.surfHeight2) + " " + context.getString(R.string.cm);
                break;
            case 2:
                nuclides = context.getString(R.string.nuclideCs);
                title = context.getString(R.string.derCs);
                break;
            case 3:
                nuclides = context.getString(R.string.nuclideCs);
                title = context.getString(R.string.metroOperations);
                qwerty = context.getString(R.string.titleWeight) + ": " + ServiceHelper.formatWeight(((ActivityCalculator) ServiceHelper.calcGroupB.model).coefficient, context) + "\n" + context.getString(R.string.titleMarinelli) + ": " + context.getString(R.string.marinelliVolume);
                break;
            case 4:
                nuclides = context.getString(R.string.nuclidesNORM);
                title = context.getString(R.string.specVolAct);
                title2 = ServiceHelper.getSurfaceName(context, ((Tuning) ServiceHelper.calcGroupD.model).direction);
                qwerty = context.getString(R.string.titleObjThick) + ": " + ServiceHelper.formatCm(context, ((Tuning) ServiceHelper.calcGroupD.model).delay) + "\n" + context.getString(R.string.titleObjPosition) + ": " + context.getString(((Tuning) ServiceHelper.calcGroupD.model).step == 0 ? R.string.detectorOneSide : R.string.detectorTwoSides);
                break;
            case 5:
                nuclides = context.getString(R.string.nuclidesNORM);
                title = context.getString(R.string.metroOperations);
                qwerty = context.getString(R.string.titleWeight) + ": " + ServiceHelper.formatWeight(((Tuning) ServiceHelper.calcGroupD.model).balance, context) + "\n" + context.getString(R.string.titleMarinelli) + ": " + context.getString(R.string.marinelliVolume);
                break;
            default:
                nuclides = "";
                break;
        }

        result += nuclides + "\n" + context.getString(R.string.titleTestType) + ": " + title;
        if (!title2.equals("")) {
            result += "\n" + context.getString(R.string.titleObjGroup) + ": " + title2;
        }
        if (!qwerty.equals("")) {
            result += "\n" + qwerty;
        }

        return result;
    }

    public final synchronized byte getStatus() {
        return status;
    }

    public final synchronized byte getStage() {
        return stage;
    }

    public final synchronized byte getLevel() {
        return level;
    }

    /**
     * 2 once a connected detector has answered the info request (type 4 reply: serial, firmware,
     * sensitivity), otherwise 0.
     */
    public final synchronized byte getDetectorType() {
        // startConnected leaves stage 2 with status 1, so a 2 needs a later status change and a
        // firmwareVersion, which restart clears.
        return (byte) (stage == 2 && status != 1 && ServiceHelper.firmwareVersion != null ? 2 : 0);
    }

    public final String formatLabel(Context context, long millis) {
        // Only kinds 0 to 5 get a prefix, e.g. kind 2 gives "CsDER " followed by the date name;
        // any other kind returns the bare date name.
        String label = ServiceHelper.formatDateName(context, millis);

        switch (testKind) {
            case 0:
                label = "CsSpec " + label;
                break;
            case 1:
                label = "CsSurf " + label;
                break;
            case 2:
                label = "CsDER " + label;
                break;
            case 3:
                label = "CsLab " + label;
                break;
            case 4:
                label = "NORMSpec " + label;
                break;
            case 5:
                label = "NORMLab " + label;
                break;
            default:
                break;
        }

        return label;
    }

    public final TestParams buildParams() {
        TestParams params = new TestParams();
        params.setType(testKind);

        params.setSerialNumber(ServiceHelper.serialNumber);
        // The stop date is taken when the params are built, while the start date and elapsed
        // seconds come from the running calculation state.
        params.setStopDate(new Date().getTime());

        switch (testKind) {
            case 0:
                // Kinds 0 and 3 read the same fields of group B; kind 1 has height but no sides,
                // volume or weight; kind 2 sets only timing; kinds 4 and 5 read group D. Any other
                // kind keeps only type, serial and stop date.
                params.setStartDate(((SpectrumCalibrator) ServiceHelper.calcGroupB.state).scanStartTime);
                params.setElapsedSeconds(((SpectrumCalibrator) ServiceHelper.calcGroupB.state).elapsedSeconds);
                params.setCompleted(((SpectrumCalibrator) ServiceHelper.calcGroupB.state).completed);
                params.setGeometry(((ActivityCalculator) ServiceHelper.calcGroupB.model).direction);
                params.setDetectorSides(((ActivityCalculator) ServiceHelper.calcGroupB.model).step);
                params.setVolume(((ActivityCalculator) ServiceHelper.calcGroupB.model).radius);
                params.setWeight(((ActivityCalculator) ServiceHelper.calcGroupB.model).coefficient);
                break;
            case 1:
                params.setStartDate(((SpectrumCalibrator) ServiceHelper.calcGroupC.state).scanStartTime);
                params.setElapsedSeconds(((SpectrumCalibrator) ServiceHelper.calcGroupC.state).elapsedSeconds);
                params.setCompleted(((SpectrumCalibrator) ServiceHelper.calcGroupC.state).completed);
                params.setGeometry(((ParamSet) ServiceHelper.calcGroupC.model).index);
                params.setHeight(((ParamSet) ServiceHelper.calcGroupC.model).count);
                break;
            case 2:
                params.setStartDate(ServiceHelper.calcGroupA.test.scanStartTime);
                params.setElapsedSeconds(ServiceHelper.calcGroupA.test.elapsedSeconds);
                params.setCompleted(ServiceHelper.calcGroupA.test.completed);
                break;
            case 3:
                params.setStartDate(((SpectrumCalibrator) ServiceHelper.calcGroupB.state).scanStartTime);
                params.setElapsedSeconds(((SpectrumCalibrator) ServiceHelper.calcGroupB.state).elapsedSeconds);
                params.setCompleted(((SpectrumCalibrator) ServiceHelper.calcGroupB.state).completed);
                params.setGeometry(((ActivityCalculator) ServiceHelper.calcGroupB.model).direction);
                params.setDetectorSides(((ActivityCalculator) ServiceHelper.calcGroupB.model).step);
                params.setVolume(((ActivityCalculator) ServiceHelper.calcGroupB.model).radius);
                params.setWeight(((ActivityCalculator) ServiceHelper.calcGroupB.model).coefficient);
                break;
            case 4:
            case 5:
                params.setStartDate(((TuningController) ServiceHelper.calcGroupD.state).startTime);
                params.setElapsedSeconds(((TuningController) ServiceHelper.calcGroupD.state).period);
                params.setCompleted(((TuningController) ServiceHelper.calcGroupD.state).settled);
                params.setGeometry(((Tuning) ServiceHelper.calcGroupD.model).direction);
                params.setDetectorSides(((Tuning) ServiceHelper.calcGroupD.model).step);
                params.setVolume(((Tuning) ServiceHelper.calcGroupD.model).delay);
                params.setWeight(((Tuning) ServiceHelper.calcGroupD.model).balance);
                break;
        }

        return params;
    }

    public final ArrayList buildResults() {
        // Each TestResult holds two numbers, a unit key and a result key. Kinds 0 and 3 give two
        // entries, 1 and 2 give one, 4 and 5 give five, and any other kind gives an empty list.
        ArrayList<TestResult> results = new ArrayList<TestResult>();

        switch (testKind) {
            case 0:
                results.add(new TestResult(((SpectrumCalibrator) ServiceHelper.calcGroupB.state).cs137Result.b, ((SpectrumCalibrator) ServiceHelper.calcGroupB.state).cs137Result.d, "bqKg", "csSpec"));
                results.add(new TestResult(((SpectrumCalibrator) ServiceHelper.calcGroupB.state).cs137Result.a, ((SpectrumCalibrator) ServiceHelper.calcGroupB.state).cs137Result.c, "bqL", "csVol"));
                break;
            case 1:
                results.add(new TestResult(((SpectrumCalibrator) ServiceHelper.calcGroupC.state).surfaceResult.start, ((SpectrumCalibrator) ServiceHelper.calcGroupC.state).surfaceResult.count, "bqM2", "csSurf"));
                break;
            case 2:
                results.add(new TestResult(ServiceHelper.calcGroupA.test.derResult.lower, ServiceHelper.calcGroupA.test.derResult.upper, "uSvH", "csDER"));
                break;
            case 3:
                results.add(new TestResult(((SpectrumCalibrator) ServiceHelper.calcGroupB.state).cs137Result.b, ((SpectrumCalibrator) ServiceHelper.calcGroupB.state).cs137Result.d, "bqKg", "csSpec"));
                results.add(new TestResult(((SpectrumCalibrator) ServiceHelper.calcGroupB.state).cs137Result.a, ((SpectrumCalibrator) ServiceHelper.calcGroupB.state).cs137Result.c, "bqL", "csVol"));
                break;
            case 4:
            case 5:
                results.add(new TestResult(((TuningController) ServiceHelper.calcGroupD.state).output.mean, ((TuningController) ServiceHelper.calcGroupD.state).output.deviation, "bqKg", "normSpec"));
                results.add(new TestResult(((TuningController) ServiceHelper.calcGroupD.state).output.total, ((TuningController) ServiceHelper.calcGroupD.state).output.spread, "bqL", "normVol"));
                // The three per-nuclide NORM entries carry 0.0f as their second value.
                results.add(new TestResult(((TuningController) ServiceHelper.calcGroupD.state).output.vector.gainX, 0.0f, "bqKg", "normSpecK"));
                results.add(new TestResult(((TuningController) ServiceHelper.calcGroupD.state).output.vector.gainY, 0.0f, "bqKg", "normSpecRa"));
                results.add(new TestResult(((TuningController) ServiceHelper.calcGroupD.state).output.vector.gainZ, 0.0f, "bqKg", "normSpecTh"));
                break;
        }

        return results;
    }

    final boolean isSpectrumDone() {
        return mode == 2;
    }

    final boolean isSpectrumRead() {
        return mode == 0;
    }

    final boolean isSpectrumStart() {
        return mode == 1;
    }

    final void saveSpectrum(short[] input, short marker) {
        // Only the first 1024 channels are kept, so input must hold at least 1024 values.
        short[] spectrum = new short[1024];
        System.arraycopy(input, 0, spectrum, 0, 1024);

        DataOutputStream writerS = null;
        FileOutputStream outStreamS = null;
        try {
            File file = new File(filesDir, "spectrum.sph");
            if (!file.exists()) {
                file.createNewFile();
            }

            // Opened in append mode, so each call adds a record of 1024 channels plus the marker,
            // that is 2050 bytes.
            outStreamS = new FileOutputStream(file, true);
            writerS = new DataOutputStream(outStreamS);
            for (int i = 0; i < spectrum.length; i++) {
                // DataOutputStream writes high byte first; reversing each short first puts the low
                // byte first in the file.
                writerS.writeShort(Short.reverseBytes(spectrum[i]));
            }
            writerS.writeShort(Short.reverseBytes(marker));
        } catch (FileNotFoundException ignored) {
            // If the private copy cannot be written, the method returns and the document copy is
            // not attempted.
            return;
        } catch (IOException ignored) {
            return;
        } finally {
            if (writerS != null) {
                try {
                    writerS.flush();
                    writerS.close();
                } catch (Exception ignored) {
                }
            }
            if (outStreamS != null) {
                try {
                    outStreamS.close();
                } catch (Exception ignored) {
                }
            }
        }

        DataOutputStream writer = null;
        // This local outStream hides the Bluetooth outStream field; closing it here does not touch
        // the link.
        FileOutputStream outStream = null;
        try {
            // new File throws NullPointerException when spectrumFileName is null; failures past
            // this point are swallowed without a signal.
            File file = new File(documentsDir, spectrumFileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            outStream = new FileOutputStream(file, true);
            writer = new DataOutputStream(outStream);
            for (int i = 0; i < spectrum.length; i++) {
                writer.writeShort(Short.reverseBytes(spectrum[i]));
            }
            writer.writeShort(Short.reverseBytes(marker));
        } catch (FileNotFoundException ignored) {
        } catch (IOException ignored) {
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (Exception ignored) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception ignored) {
                }
            }
        }

    }

    public final void sendMessage(int arg1, int arg2) {
        try {
            if (handler != null) {
                synchronized (handler) {
                    // Unlike sendStatusMessage and sendMessageWithArg, this posts even in demo
                    // mode.
                    handler.obtainMessage(arg1, arg2, -1).sendToTarget();
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final void sendSetCommand() {
        // Does nothing unless the link is in stage 2, because sendBytes drops the frame otherwise.
        sendBytes(buildSetCommand(mode, subMode));
    }

    public final void sendInit() {
        sendBytes(buildCommand((byte) 0x06));
    }

    final void setSpectrumDone() {
        // Each mode setter also clears subMode, so the next set command always goes out with a
        // zero second parameter.
        mode = 2;
        subMode = 0;
    }

    public final synchronized void setHandler(Handler value) {
        try {
            if (handler != null) {
                // Swapping under the old handler's lock waits for any sender that is still posting
                // to it.
                synchronized (handler) {
                    handler = value;
                }
            } else {
                handler = value;
            }
        } catch (Exception e) {
            // A failure here drops the link as lost when a status is set, and otherwise only
            // resets.
            if (getStatus() != 0x00) {
                onConnectionLost();
            } else {
                reset();
            }
        }
    }

    public final synchronized void setStatus(byte value) {
        status = value;
    }

    final void setSpectrumRead() {
        mode = 0;
        subMode = 0;
    }

    public final void setSpectrumStart() {
        mode = 1;
        subMode = 0;
    }

    /**
     * Neither this nor sendMessageWithArg sends anything while ServiceHelper.demoMode is set;
     * sendMessage does not check it.
     */
    final void sendStatusMessage(int arg1) {
        if (ServiceHelper.demoMode) {
            return;
        }
        try {
            if (handler != null) {
                synchronized (handler) {
                    // Message what 6 carries a status code in arg1.
                    handler.obtainMessage(6, arg1, -1).sendToTarget();
                }
            }
        } catch (Exception ignored) {
        }
    }

    final void sendMessageWithArg(int arg1, int arg2) {
        if (ServiceHelper.demoMode) {
            return;
        }
        try {
            if (handler != null) {
                synchronized (handler) {
                    // Message what 15 carries both arguments.
                    handler.obtainMessage(15, arg1, arg2, null).sendToTarget();
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final synchronized void setLevel(byte value) {
        level = value;
    }

    public final synchronized void setStage(byte value) {
        stage = value;
    }

    public final synchronized void setPhase(byte value) {
        phase = value;
    }

    public final synchronized void restart() {
        // reset nulls buffer and tears down the old threads, so a fresh buffer is allocated after
        // it and before the new connect thread starts.
        reset();
        // the device information of an earlier detector must not pass for this one's
        ServiceHelper.firmwareVersion = null;

        buffer = new byte[BUFFER_SIZE];
        running = false;
        flagT = 0;

        startConnecting();
    }

    public final void startPolling() {
        stopPolling();

        // Each case overwrites this default; the first run comes one interval after scheduling.
        long interval = 500L;

        // Status 0, 3 and any unlisted value fall to the default, CommandTask 0 every 1000 ms;
        // status 9 uses the same task but every 5000 ms.
        switch (getStatus()) {
            default:
                pollTask = new CommandTask(this, 0);
                interval = 1000L;
                break;

            case 0x01:
                pollTask = new CommandTask(this, 3);
                interval = 500L;
                break;

            case 0x02:
                pollTask = new CommandTask(this, 2);
                interval = 500L;
                break;

            case 0x04:
            case 0x07:
            case 0x08:
                pollTask = new CommandTask(this, 5);
                interval = 2000L;
                break;

            case 0x05:
                pollTask = new CommandTask(this, 1);
                interval = 1000L;
                break;

            case 0x06:
                pollTask = new CommandTask(this, 4);
                interval = 1000L;
                break;

            case 0x09:
                pollTask = new CommandTask(this, 0);
                interval = 5000L;
                break;
        }

        // A new Timer is created each time because stopPolling cancels the old one, and a
        // cancelled Timer cannot schedule again. Fixed-rate scheduling runs late executions back
        // to back to catch up.
        timer = new Timer();
        try {
            timer.scheduleAtFixedRate(pollTask, interval, interval);
        } catch (Exception e) {
            Logger.log(_LOG, e.getMessage());
        }
    }

    public final synchronized void reset() {
        setStatus((byte) 0x00);
        setStage((byte) 0);

        // Link and battery indicators return to -1 so the UI does not show the last device's
        // values.
        ServiceHelper.linkState = -1;
        ServiceHelper.batteryCode = -1;

        stopPolling();

        if (connectThread != null) {
            try {
                connectThread.interrupt();
            } catch (Exception ignored) {
            }
            connectThread = null;
        }

        if (readerThread != null) {
            try {
                readerThread.interrupt();
            } catch (Exception ignored) {
            }
            readerThread = null;
        }

        // Streams and socket are closed only after both threads have been interrupted and dropped.
        closeStreams();

        buffer = null;
        model = null;

        // Clearing the shared calculation groups means any result needed from describeTest,
        // buildParams or buildResults must be read before a reset.
        ServiceHelper.calcGroupA = null;
        ServiceHelper.calcGroupB = null;
        ServiceHelper.calcGroupC = null;
        ServiceHelper.calcGroupD = null;
        ServiceHelper.sensorRegistry = null;

        // isHeld is checked first, so a lock that was never acquired or was already released is
        // left alone.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

    }

    public final void stopPolling() {
        try {
            if (pollTask != null) {
                // The task is cancelled before the timer, and purge removes the cancelled task
                // from the timer queue; both references are cleared so startPolling begins fresh.
                pollTask.cancel();

                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
                pollTask = null;
            } else if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        } catch (Exception e) {
            Logger.log(_LOG, "Exception stopping task: " + e.getMessage());
        }
    }

    public final void acquireWakeLock(ConnectingActivity context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // A partial wake lock keeps the CPU running while the screen is off; it is taken without a
        // timeout and released only in reset.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Virtuoso:Wakelock");
        wakeLock.acquire();
    }

    public final void sendBytes(byte[] command) {
        PacketReader reader;
        // Stage and reader are read together under the lock, and the write happens outside it, so
        // a slow write does not hold up the other synchronized methods; outside stage 2 the
        // command is dropped silently.
        synchronized (this) {
            if (getStage() != 2) {
                return;
            }
            reader = readerThread;
        }
        reader.write(command);
    }

}
