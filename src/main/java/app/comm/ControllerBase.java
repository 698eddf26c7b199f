/*
 * Base for controllers that tune control, shift and scale state. It loads 16-bit tables from raw
 * resources and appends tab-separated rows to two log files in CommService.documentsDir. Both log
 * writers act only while external storage reports "mounted"; otherwise the row is dropped, and an
 * IOException while writing is swallowed after the writer is closed. isOutOfRange combines the
 * scale factor with the shift phase.
 */
package app.comm;

import android.content.res.Resources;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

public abstract class ControllerBase {
    /**
     * Not set here. TuningController reads direction phase and step and the scale factor, and
     * writes control gain, so all three must be assigned before those methods run.
     */
    ControlState control;
    ShiftState direction;
    Scale scale;

    // Reads little-endian 16-bit values from a raw resource; entries 1000..1023 are cleared.
    public static byte loadTable(short[] sArr, Resources resources, int i) {
        InputStream inputStream = null;
        try {
            inputStream = resources.openRawResource(i);
            for (int i2 = 0; i2 < sArr.length; i2++) {
                // Each entry takes two bytes, low byte first: 0x34 then 0x12 combine to 0x1234.
                // The & 255 stops the low byte from sign-extending into the high bits.
                sArr[i2] = (short) ((short) ((byte) inputStream.read() & 255) | (short) ((byte) inputStream.read() & 255) << 8);
            }
            // This runs after the read loop, so these entries end as zero whatever the resource
            // holds; the array needs at least 1024 entries or this throws.
            for (int i3 = 1000; i3 < 1024; i3++) {
                sArr[i3] = 0;
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception unused) {
                }
            }
            return (byte) 0;
        } catch (Resources.NotFoundException unused4) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception unused5) {
                }
            }
            // A missing resource and a failed read both report 2, while success reports 0; any
            // other throwable still closes the stream and then propagates.
            return (byte) 2;
        } catch (IOException unused6) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception unused7) {
                }
            }
            return (byte) 2;
        } catch (Throwable th) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception unused8) {
                }
            }
            throw th;
        }
    }

    /**
     * Builds one tab-separated row of eight fields and appends it to the trend file.
     */
    public static void logLine(short reading, float value, float offset, float bias, float quality, float normFlag, double timestamp, int stage) {
        // Fields in order: reading, value, offset, bias, quality, normFlag, timestamp, stage. The
        // trailing newline is added here because appendLog writes the string unchanged.
        String line = new StringBuilder().append(Short.toString(reading)).append("\t").append(Float.toString(value)).append("\t").append(Float.toString(offset)).append("\t").append(Float.toString(bias)).append("\t").append(Float.toString(quality)).append("\t").append(Float.toString(normFlag)).toString() + "\t" + Double.toString(timestamp) + "\t" + Integer.toString(stage) + "\n";
        appendLog(line);
    }

    /**
     * Appends a three-field row plus newline to the file named by yesNoFileName; nothing happens
     * when storage is not mounted, and a failed write is ignored.
     */
    public static void writeLog(short reading, int value, float quality) {
        String line = new StringBuilder().append(Short.toString(reading)).append("\t").append(Integer.toString(value)).append("\t").append(Float.toString(quality)).toString();
        if (Environment.getExternalStorageState().equals("mounted")) {
            Writer fileWriter = null;
            try {
                File file = new File(CommService.documentsDir, ServiceHelper.service.yesNoFileName);
                fileWriter = new FileWriter(file, true);
                fileWriter.write(line + "\n");
                try {
                    fileWriter.close();
                } catch (Exception unused) {
                }
            } catch (IOException unused2) {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (Exception unused3) {
                    }
                }
            } catch (Throwable th) {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (Exception unused4) {
                    }
                }
                throw th;
            }
        }
    }

    /**
     * Opens the trend file in append mode on each call, so rows accumulate in call order; the
     * writer is closed on every path.
     */
    public static void appendLog(String str) {
        if (Environment.getExternalStorageState().equals("mounted")) {
            Writer fileWriter = null;
            try {
                File file = new File(CommService.documentsDir, ServiceHelper.service.trendFileName);
                fileWriter = new FileWriter(file, true);
                fileWriter.write(str);
                try {
                    fileWriter.close();
                } catch (Exception unused) {
                }
            } catch (IOException unused2) {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (Exception unused3) {
                    }
                }
            } catch (Throwable th) {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (Exception unused4) {
                    }
                }
                throw th;
            }
        }
    }

    public final boolean isOutOfRange() {
        // Example: factor 1.06 with phase 2 gives true, but the same factor with phase 1 gives
        // false; a factor within 0.95..1.05 gives false for any phase.
        return (this.scale.factor > 1.05f && this.direction.phase == (byte) 2) || (this.scale.factor < 0.95f && this.direction.phase == (byte) 1);
    }
}
