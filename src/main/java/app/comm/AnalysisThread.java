/*
 * Runs a spectrum fit on its own thread for one of two controllers, then replays the recorded
 * spectra in spectrum.sph through the fitted controller. Mode 0 treats the owner as a
 * SpectrumCalibrator and any other mode as a TuningController. Each branch first searches a grid
 * of scale factors and one-channel shifts above channel 150. It keeps the winning shift in
 * direction and the winning scale in scale, then hands both to ServiceHelper.scanState. Progress
 * and completion go out as ServiceHelper.service messages, and both branches end with message 16
 * carrying stopReason and a channel-window report appended to the log.
 */
package app.comm;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Runs once per start(); the constructor arguments fix which branch run() takes and what value
 * accompanies the final message 16.
 */
final class AnalysisThread extends Thread {
    /**
     * 0 selects the calibrator branch; every other value selects the tuning branch.
     */
    public final int mode;
    /**
     * Cast in run() to SpectrumCalibrator or TuningController according to mode, so a mismatched
     * pair fails with ClassCastException.
     */
    final ControllerBase owner;
    /**
     * Only forwarded, as the argument of message 16 sent when either branch finishes normally.
     */
    byte stopReason;

    public AnalysisThread(ControllerBase owner, byte stopReason, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.stopReason = stopReason;
    }

    @Override
    public final void run() {
        int currentMode = this.mode;
        ControllerBase controller = this.owner;
        switch (currentMode) {
            case 0: {
                SpectrumCalibrator calr = (SpectrumCalibrator) controller;
                calr.logState();
                // A result of 0 skips the search and the replay and goes straight to message 16
                // and the report.
                byte state = calr.classifyOverload();
                if (state != 0) {
                    ServiceHelper.service.sendMessageWithArg(0, -1);
                    // Saved because state 2 moves the start channel to the end of
                    // cs134PrimaryWindow for the search and the prepareSpectrum call; it is put
                    // back after them.
                    short savedChannel = calr.analysisStartChannel;
                    if (state == 2) {
                        calr.analysisStartChannel = calr.cs134PrimaryWindow[1];
                    }

                    // The working buffer starts from the snapshot and the fit state is reset, so
                    // the search begins with no shift (phase 0, step 0) and scale 1.0.
                    System.arraycopy(calr.calibrationSnapshot, 0, calr.workingSpectrum, 0, calr.workingSpectrum.length);
                    calr.resetBaseline();
                    calr.control.mode = 0;
                    calr.control.gain = 0.0F;
                    calr.direction.phase = 0;
                    calr.direction.step = 0;
                    calr.scale.factor = 1.0F;
                    calr.subtractBackground(false);
                    calr.targetResidual = calr.cs134ResidualTotal;
                    float[] arr = new float[]{0.995F, 1.005F};  // используются для поиска оптимального масштаба
                    float scale = 1.0F;

                    // Pass i=0 multiplies the scale by 0.995 each step starting from 1.0; pass i=1
                    // restarts at 1.005 and multiplies by 1.005, so the passes walk away from 1.0
                    // in opposite directions: 1.0, 0.995, 0.990025… then 1.005, 1.010025…
                    for (byte i = 0; i < 2; ++i) {
                        byte centerImproved = 0;
                        byte scalingDecreaseImproved = 1;

                        // At most 19 scales per pass. centerImproved stays 0 until a scale
                        // improves, is set to 1, then grows by one per later step, so the pass
                        // stops two scales after the last improving one; e.g. an improvement at
                        // 0.995 lets 0.990025 and 0.985074 run, then the pass ends if neither
                        // improves.
                        while (scalingDecreaseImproved < 20 && centerImproved < 3) {
                            if (centerImproved > 0) {
                                ++centerImproved;
                            }

                            boolean improved = false;
                            // At scale 1.0 the working buffer already holds the snapshot copied
                            // before the loop, so rescaling is skipped; only the first step of
                            // pass 0 has that scale.
                            if (scale != 1.0F) {
                                SpectrumCalibrator.normalizeKernel(calr.calibrationSnapshot, calr.workingSpectrum, scale);
                            }

                            // A true result for the unshifted spectrum at this scale resets the
                            // stored shift to none.
                            if (calr.calibrate()) {
                                improved = true;
                                calr.direction.phase = 0;
                                calr.direction.step = 0;
                            }

                            // Holds the unshifted spectrum for this scale so each shift phase can
                            // be undone.
                            short[] bestCounts = new short[1024];
                            System.arraycopy(calr.workingSpectrum, 0, bestCounts, 0, calr.workingSpectrum.length);

                            // shift the spectrum from channel 150 on by one channel per step: left in phase 1, right in phase 2
                            for (byte phase = 1; phase <= 2; ++phase) {
                                // The shift is not undone between steps, so step n tests a shift
                                // of n channels in total; channels below 150 never move.
                                for (byte step = 1; step <= 5; ++step) {
                                    int startBin;
                                    if (phase == 1) {
                                        // Left shift: each channel from 150 takes its right
                                        // neighbour and channel 1023 becomes 0.
                                        for (startBin = 150; startBin < 1024; ++startBin) {
                                            if (startBin + 1 < 1024) {
                                                calr.workingSpectrum[startBin] = calr.workingSpectrum[startBin + 1];
                                            } else {
                                                calr.workingSpectrum[startBin] = 0;
                                            }
                                        }
                                    }

                                    if (phase == 2) {
                                        // Runs downward so each value is read before it is
                                        // overwritten; channel 150 becomes 0.
                                        for (startBin = 1023; startBin >= 150; --startBin) {
                                            if (startBin - 1 >= 150) {
                                                calr.workingSpectrum[startBin] = calr.workingSpectrum[startBin - 1];
                                            } else {
                                                calr.workingSpectrum[startBin] = 0;
                                            }
                                        }
                                    }

                                    // Keeps the latest shift for which calibrate() reports true,
                                    // as phase (1 left, 2 right) and step (channels moved).
                                    if (calr.calibrate()) {
                                        improved = true;
                                        calr.direction.phase = phase;
                                        calr.direction.step = step;
                                    }
                                }

                                // Restores the unshifted spectrum so phase 2 and the next scale
                                // start from it.
                                System.arraycopy(bestCounts, 0, calr.workingSpectrum, 0, 1024);
                            }

                            // The scale is stored only when this scale produced a true result, so
                            // scale.factor and direction describe the same fit.
                            if (improved) {
                                calr.scale.factor = scale;
                                centerImproved = 1;
                            }

                            scale *= arr[i];
                            ++scalingDecreaseImproved;
                            // Message 0 with -1 goes out after every scale step, as it did once
                            // before the search.
                            ServiceHelper.service.sendMessageWithArg(0, -1);
                        }

                        // Reset for pass 1 so it starts just above 1.0 instead of continuing from
                        // pass 0's smallest scale.
                        scale = 1.005F;
                    }

                    // After the search the buffers are rebuilt from the unshifted snapshot and the
                    // window counts are taken per elapsed second. The saved start channel and all
                    // running totals are then reset before the replay.
                    System.arraycopy(calr.calibrationSnapshot, 0, calr.workingSpectrum, 0, calr.workingSpectrum.length);
                    calr.resetBaseline();
                    calr.prepareSpectrum(false, true);
                    calr.ratio137 = calr.cs137WindowCounts / calr.elapsedSeconds;
                    calr.ratio134 = calr.cs134WindowCounts / calr.elapsedSeconds;
                    calr.analysisStartChannel = savedChannel;
                    calr.totalCounts = (double)0.0F;
                    calr.totalChannels = 0;
                    calr.totalActivity = 0.0F;
                    calr.totalAbsCounts = (double)0.0F;
                    ServiceHelper.scanState.clearSpectrum();
                    ServiceHelper.scanState.clearBuffers();
                    calr.scanQuality = 0;
                    // Replay is optional: a missing or unopenable file skips straight to logging
                    // and setCalibration.
                    File file = new File(CommService.filesDir, "spectrum.sph");
                    readSpectrum: {
                        if (file.exists()) {
                            FileInputStream fis;
                            try {
                                fis = new FileInputStream(file);
                            } catch (FileNotFoundException e) {
                                break readSpectrum;
                            }

                            DataInputStream dataStream = new DataInputStream(fis);
                            byte lastQuality = 0;

                            // records of 1024 little-endian channel counts and the elapsed time, read until the end of the file
                            while (true) {
                                try {
                                    for (short bin = 0; bin < 1024; ++bin) {
                                        // Low byte first, e.g. bytes 0x34 0x12 give 0x1234 = 4660;
                                        // the cast to short turns counts above 32767 negative.
                                        // Each record is 2050 bytes.
                                        calr.calibrationSnapshot[bin] = (short) ((dataStream.readByte() & 0xff)
                                                | (dataStream.readByte() & 0xff) << 8);
                                    }

                                    calr.elapsedSeconds = (short) ((dataStream.readByte() & 0xff)
                                            | (dataStream.readByte() & 0xff) << 8);
                                    // Each record goes through the same rebuild as the fitted
                                    // snapshot, but with prepareSpectrum's second argument false,
                                    // and is then folded into the running totals and quality.
                                    System.arraycopy(calr.calibrationSnapshot, 0, calr.workingSpectrum, 0, calr.workingSpectrum.length);
                                    calr.resetBaseline();
                                    calr.prepareSpectrum(false, false);
                                    calr.ratio137 = calr.cs137WindowCounts / calr.elapsedSeconds;
                                    calr.ratio134 = calr.cs134WindowCounts / calr.elapsedSeconds;
                                    calr.updateTotals();
                                    calr.scanQuality = calr.computeQuality();
                                    // testKind picks the update: 0 and 3 both call updateCs137, 1
                                    // calls updateSurface, 2 calls updateDer, and any other value
                                    // calls none.
                                    byte kind = ServiceHelper.service.testKind;

                                    switch (kind) {
                                        case 0:
                                            calr.updateCs137();
                                            break;
                                        case 1:
                                            calr.updateSurface();
                                            break;
                                        case 2:
                                            calr.updateDer();
                                            break;
                                        case 3:
                                            calr.updateCs137();
                                    }

                                    // Message 0 carries the quality in tens and is sent only when
                                    // that value changes; e.g. 47 sends 4, and a following 49
                                    // sends nothing. Since lastQuality starts at 0, qualities
                                    // under 10 send nothing.
                                    byte update = (byte) (calr.scanQuality / 10);
                                    if (lastQuality != update) {
                                        ServiceHelper.service.sendMessageWithArg(0, update);
                                        lastQuality = update;
                                    }
                                } catch (Exception e) {
                                    try {
                                        dataStream.close();
                                    } catch (Exception ignored) {
                                    }

                                    try {
                                        fis.close();
                                    } catch (Exception ignored) {
                                    }

                                    if (calr.scanQuality > 100) {
                                        calr.scanQuality = 100;
                                    }

                                    ServiceHelper.service.sendMessageWithArg(1, 10);
                                    calr.copyToShared();
                                    break;
                                } catch (Throwable t) {
                                    try {
                                        dataStream.close();
                                    } catch (Exception ignored) {
                                    }

                                    try {
                                        fis.close();
                                    } catch (Exception ignored) {
                                    }

                                    if (calr.scanQuality > 100) {
                                        calr.scanQuality = 100;
                                    }

                                    ServiceHelper.service.sendMessageWithArg(1, 10);
                                    throw t;
                                }
                            }
                        }
                    }

                    calr.logState();
                    // Hands the winning shift and scale to the shared spectrum, whether or not the
                    // file was replayed.
                    ServiceHelper.scanState.spectrum.setCalibration(calr.direction, calr.scale);
                }

                // Sent in every normal exit, including when classifyOverload returned 0 and
                // nothing was fitted.
                ServiceHelper.service.sendMessage(16, this.stopReason);
                // Lists the five channel windows under the labels the log uses, followed by the
                // service's calculationInfo.
                String report = "channelsThRa: " + calr.radRoiWindow[0] + ", " + calr.radRoiWindow[1] + "\n"
                        + "channelsZoneK40: " + calr.cs134FullWindow[0] + ", " + calr.cs134FullWindow[1] + "\n"
                        + "channelsK40: " + calr.cs137FullWindow[0] + ", " + calr.cs137FullWindow[1] + "\n"
                        + "channelsCs137: " + calr.cs137PrimaryWindow[0] + ", " + calr.cs137PrimaryWindow[1] + "\n"
                        + "channelsCs134: " + calr.cs134PrimaryWindow[0] + ", " + calr.cs134PrimaryWindow[1] + "\n";
                ControllerBase.appendLog("\n" + report + "\n" + ServiceHelper.service.calculationInfo);
                return;
            }
            default: {
                // Any mode other than 0 lands here and requires a TuningController owner.
                TuningController tunr = (TuningController) controller;
                tunr.logState();
                Calibration sv = tunr.sumVector;
                short[] history = tunr.historyBuffer;
                short[] peakZone = tunr.zoneA;
                float peakSum = 0.0F;

                // Sums historyBuffer over zoneA with the end exclusive; e.g. zoneA {400, 403} adds
                // channels 400, 401 and 402. The sum replaces sumVector.gainX and gates the
                // search.
                for (int bin = peakZone[0]; bin < peakZone[1]; ++bin) {
                    peakSum += (float) history[bin];
                }
                sv.gainX = peakSum;

                ControllerBase.appendLog("\n" + " peak k40: " + Float.toString(tunr.sumVector.gainX) + "\n\n");
                // A sum of 500 or less skips the search and the replay.
                if (tunr.sumVector.gainX > 500) {
                    ServiceHelper.service.sendMessageWithArg(0, -1);
                    System.arraycopy(tunr.shadowBuffer, 0, tunr.historyBuffer, 0, tunr.historyBuffer.length);
                    // Unlike the calibrator branch, gain starts at 1.0, and computeError(1.0) sets
                    // lastError as the baseline before any tuneGain call.
                    tunr.control.gain = 1.0F;
                    tunr.direction.phase = 0;
                    tunr.direction.step = 0;
                    tunr.scale.factor = 1.0F;
                    tunr.computeError(1.0F);
                    tunr.lastError = tunr.errorPower;
                    float[] arr = new float[]{0.995F, 1.005F};
                    float scale = 1.0F;

                    for (byte i = 0; i < 2; ++i) {
                        byte centerImproved = 0;

                        // Same stopping rule as the calibrator search: at most 19 scales per pass,
                        // ending two scales after the last improvement; no per-step message is
                        // sent here.
                        for (byte scalingDecreaseImproved = 1; scalingDecreaseImproved < 20 && centerImproved < 3; ++scalingDecreaseImproved) {
                            if (centerImproved > 0) {
                                ++centerImproved;
                            }

                            boolean improved = false;
                            if (scale != 1.0F) {
                                // Skipped at 1.0 because historyBuffer already holds the
                                // shadowBuffer copy.
                                TuningController.shiftHistogram(tunr.shadowBuffer, tunr.historyBuffer, scale);
                            }

                            if (tunr.tuneGain()) {
                                improved = true;
                                tunr.direction.phase = 0;
                                tunr.direction.step = 0;
                            }

                            short[] bestCounts = new short[1024];
                            System.arraycopy(tunr.historyBuffer, 0, bestCounts, 0, 1024);

                            // shift the spectrum from channel 150 on by one channel per step: left in phase 1, right in phase 2
                            for (byte phase = 1; phase <= 2; ++phase) {
                                // Same cumulative one-channel shifts above channel 150 as the
                                // calibrator branch, each tested with tuneGain().
                                for (byte step = 1; step <= 5; ++step) {
                                    int startBin;
                                    if (phase == 1) {
                                        for (startBin = 150; startBin < 1024; ++startBin) {
                                            if (startBin + 1 < 1024) {
                                                tunr.historyBuffer[startBin] = tunr.historyBuffer[startBin + 1];
                                            } else {
                                                tunr.historyBuffer[startBin] = 0;
                                            }
                                        }
                                    }

                                    if (phase == 2) {
                                        for (startBin = 1023; startBin >= 150; --startBin) {
                                            if (startBin - 1 >= 150) {
                                                tunr.historyBuffer[startBin] = tunr.historyBuffer[startBin - 1];
                                            } else {
                                                tunr.historyBuffer[startBin] = 0;
                                            }
                                        }
                                    }

                                    if (tunr.tuneGain()) {
                                        improved = true;
                                        tunr.direction.phase = phase;
                                        tunr.direction.step = step;
                                    }
                                }

                                // Undoes the phase's shifts before the next phase or scale.
                                System.arraycopy(bestCounts, 0, tunr.historyBuffer, 0, tunr.historyBuffer.length);
                            }

                            if (improved) {
                                tunr.scale.factor = scale;
                                centerImproved = 1;
                            }

                            scale *= arr[i];
                        }

                        scale = 1.005F;
                    }

                    // Restores the unscaled, unshifted history and clears the totals, tick count
                    // and level before the replay.
                    System.arraycopy(tunr.shadowBuffer, 0, tunr.historyBuffer, 0, tunr.historyBuffer.length);
                    tunr.shiftBuffers();
                    tunr.totalVector.gainX = tunr.totalVector.gainY = tunr.totalVector.gainZ = 0.0F;
                    tunr.tickCount = 0;
                    ServiceHelper.scanState.clearSpectrum();
                    ServiceHelper.scanState.clearBuffers();
                    tunr.level = 0;
                    // A missing file skips the replay and the rawLevels copy, going straight to
                    // setCalibration.
                    File file = new File(CommService.filesDir, "spectrum.sph");
                    readSpectrum: {
                        if (file.exists()) {
                            FileInputStream fis;
                            try {
                                fis = new FileInputStream(file);
                            } catch (FileNotFoundException e) {
                                break readSpectrum;
                            }

                            DataInputStream dataStream = new DataInputStream(fis);
                            byte lastLevel = 0;

                            // records of 1024 little-endian channel counts and the period, read until the end of the file
                            while (true) {
                                try {
                                    for (short bin = 0; bin < 1024; ++bin) {
                                        // Same little-endian decoding as the calibrator branch,
                                        // into shadowBuffer, with the period as the trailing
                                        // 16-bit value.
                                        tunr.shadowBuffer[bin] = (short) ((dataStream.readByte() & 0xff)
                                                | (dataStream.readByte() & 0xff) << 8);
                                    }

                                    tunr.period = (short) ((dataStream.readByte() & 0xff)
                                            | (dataStream.readByte() & 0xff) << 8);
                                    System.arraycopy(tunr.shadowBuffer, 0, tunr.historyBuffer, 0, tunr.historyBuffer.length);
                                    tunr.shiftBuffers();
                                    // Float division, so a period of 0 yields Infinity or NaN
                                    // instead of throwing.
                                    tunr.avgVector.gainX = tunr.sumVector.gainX / (float)tunr.period;
                                    tunr.avgVector.gainY = tunr.sumVector.gainY / (float)tunr.period;
                                    tunr.avgVector.gainZ = tunr.sumVector.gainZ / (float)tunr.period;
                                    tunr.updateAverage();
                                    tunr.level = tunr.computeLimit();
                                    tunr.publishSample();
                                    // level drives message 0 in tens, sent only when the tens
                                    // value changes.
                                    byte update = (byte) (tunr.level / 10);
                                    if (lastLevel != update) {
                                        ServiceHelper.service.sendMessageWithArg(0, update);
                                        lastLevel = update;
                                    }
                                } catch (Exception e) {
                                    try {
                                        dataStream.close();
                                    } catch (Exception ignored) {
                                    }

                                    try {
                                        fis.close();
                                    } catch (Exception ignored) {
                                    }

                                    if (tunr.level > 100) {
                                        tunr.level = 100;
                                    }

                                    ServiceHelper.service.sendMessageWithArg(1, 10);
                                    synchronized (ServiceHelper.scanState.spectrum.rawLevels) {
                                        System.arraycopy(tunr.shadowBuffer, 0, ServiceHelper.scanState.spectrum.rawLevels, 0, ServiceHelper.scanState.spectrum.rawLevels.length);
                                    }
                                    break;
                                } catch (Throwable t) {
                                    try {
                                        dataStream.close();
                                    } catch (Exception ignored) {
                                    }

                                    try {
                                        fis.close();
                                    } catch (Exception ignored) {
                                    }

                                    if (tunr.level > 100) {
                                        tunr.level = 100;
                                    }

                                    ServiceHelper.service.sendMessageWithArg(1, 10);
                                    throw t;
                                }
                            }
                        }
                    }

                    tunr.logState();
                    ServiceHelper.scanState.spectrum.setCalibration(tunr.direction, tunr.scale);
                }

                // Sent even when the peak sum was too small to search.
                ServiceHelper.service.sendMessage(16, this.stopReason);
                // Reports the six tuning zones under their logged labels.
                String report = "channelsPeakK40: " + tunr.zoneA[0] + ", " + tunr.zoneA[1] + "\n"
                        + "channelsZoneK40: " + tunr.zoneB[0] + ", " + tunr.zoneB[1] + "\n"
                        + "channelsPeakRa: " + tunr.zoneC[0] + ", " + tunr.zoneC[1] + "\n"
                        + "channelsZoneRa: " + tunr.zoneD[0] + ", " + tunr.zoneD[1] + "\n"
                        + "channelsPeakTh: " + tunr.zoneE[0] + ", " + tunr.zoneE[1] + "\n"
                        + "channelsZoneTh: " + tunr.zoneF[0] + ", " + tunr.zoneF[1] + "\n";
                ControllerBase.appendLog("\n" + report + "\n" + ServiceHelper.service.calculationInfo);
                return;
            }
        }
    }
}
