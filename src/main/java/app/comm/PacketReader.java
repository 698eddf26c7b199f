/*
 * A background thread that reads the device's byte stream, rebuilds framed packets and acts on
 * each one whose checksum matches. Bytes are stored in CommService.buffer with CommService.retries
 * as the position, so a packet split across reads is still joined. Packets are dispatched by type:
 * values go to the handler or the shared model, and two-part spectrum transfers are merged into
 * calibration, tuning or detection buffers chosen by the connection's status. Most branches then
 * change status and phase and restart polling, which steers the next CommandTask requests; a
 * stream failure ends the thread.
 */
package app.comm;


import java.io.IOException;

import logging.Logger;

final class PacketReader extends Thread {

	/**
	 * The spectrum being rebuilt from type 3 packets: 1024 channels from the first data part, then
	 * offset, live time and ratio from the second. All four are cleared whenever a new transfer
	 * starts.
	 */
	short[] spectrum;
	float ratio;
	short liveTime;
	short offset;
	final CommService commService;

	public PacketReader(CommService commService) {
		this.commService = commService;
	}

	/**
	 * The total length, header and checksum included, that each reply type must declare; type 3 is
	 * checked separately, and unknown types give 0.
	 */
	private static int sizeOfType(byte pktType) {
		switch (pktType) {
			case 1:
				return 9;
			case 2:
				return 16;
			case 4:
				return 29;
			case 5:
				return 9;
			case 8:
				return 8;
			default:
				return 0;
		}
	}

	/**
	 * The message code sent to the handler for each packet type, also reused for the notice after
	 * a spectrum is processed.
	 */
	private static int codeOfType(byte pktType) {
		switch (pktType) {
			case 1:
				return 3;
			case 2:
				return 5;
			case 3:
				return 8;
			case 4:
				return 4;
			case 5:
				return 12;
			case 8:
				return 17;
			default:
				return 0;
		}
	}

	/**
	 * A failed write is logged and reports a lost connection, or interrupts this thread when the
	 * status is 0.
	 */
	final void write(byte out[]) {
		CommService commService = this.commService;
		String s = "";
		try {
			commService.outStream.write(out);
		} catch (IOException e) {
			Logger.log("_COMM SERVICE_", (new StringBuilder()).append(
					"Exception during write_").append(e.getMessage())
					.toString());
			if (commService.getStatus() != 0)
				commService.onConnectionLost();
			else
				interrupt();
			return;
		}
		for (int i = 0; i < out.length; i++)
			s = (new StringBuilder()).append(s).append(Byte.toString(out[i]))
					.append("/").toString();

	}

	@Override
	public final void run() {
		// Only the first count bytes of each read are parsed, so older bytes left in the array are
		// ignored.
		byte readBuffer[] = new byte[1024];
		try {
			String s = "";
			while (true) {
				int count = commService.inStream.read(readBuffer);
				// A negative count means end of stream and is handled like any other read failure
				// below.
				if (count < 0)
					throw new IOException("end of stream");
				// An empty read waits half a second rather than spinning.
				if (count == 0) {
					s = "";
					try {
						Thread.sleep(500L);
					} catch (InterruptedException ignored) {
					}
					continue;
				}
				s.equals("");
				s = "";
				for (int j = 0; j < count; j++) {
					s = s + Byte.toString(readBuffer[j]) + "/";
					// Each byte is stored before the state checks, so the resync below can look
					// back at earlier header bytes.
					commService.buffer[commService.retries] = readBuffer[j];
					// header: 0x55 0xAA, length low byte, length high byte, packet type
					switch (commService.retries) {
						case 0:
							if (commService.buffer[commService.retries] == 85) {
								commService.retries++;
								continue;
							}
							s = "";
							continue;
						case 1:
							if (commService.buffer[commService.retries] == -86) {
								commService.retries++;
								continue;
							}
							commService.retries = 0;
							s = "";
							continue;
						case 2:
							// Positions 2 and 3 hold the little-endian length. Adding 4 for the
							// sync and length bytes gives the total size, so a declared length of
							// 5 means 9 bytes.
							commService.counterShort = (short) commService.buffer[commService.retries];
							commService.retries++;
							continue;
						case 3:
							commService.counterShort += commService.buffer[commService.retries] * 256;
							commService.counterShort += 4;
							commService.retries++;
							continue;
						case 4:
							// The type must be the one expected for the current phase, or type 1,
							// and the declared size must fit it. Type 3 may declare 2056, 18 or 8
							// bytes; 2056 is a full channel part: 7 leading bytes, 2048 data bytes
							// and a checksum.
							commService.flagQ = commService.buffer[commService.retries];
							if (commService.flagQ == commService.phase || commService.flagQ == 1) {
								if (commService.counterShort == sizeOfType(commService.flagQ)
										|| commService.flagQ == 3
										&& (commService.counterShort == 2056
										|| commService.counterShort == 18 || commService.counterShort == 8)) {
									commService.retries++;
									continue;
								}
							}
							s = "";
							// try to resynchronise on a header that started inside the current one
							if (commService.buffer[2] == 85 && commService.buffer[3] == (byte) 0xAA) {
								// The current byte is taken as the new low length byte, and
								// position 3 makes the next byte the high byte.
								commService.counterShort = (short) commService.buffer[commService.retries];
								commService.retries = 3;
								continue;
							}
							// With the sync pair at positions 3 and 4, the next byte becomes the
							// low length byte; otherwise the search restarts at 0.
							if (commService.buffer[3] == 85 && commService.buffer[4] == (byte) 0xAA)
								commService.retries = 2;
							else
								commService.retries = 0;
							continue;
						default:
							break;
					}
					commService.retries++;
					if (commService.retries != commService.counterShort)
						continue;
					// This runs before the checksum test, so a reply of the expected phase clears
					// CommandTask's running flag even when the reply is then dropped.
					if (commService.flagQ == commService.phase)
						commService.running = false;
					commService.retries = 0;
					s = "";
					int what = codeOfType(commService.flagQ);
					byte pkt[] = new byte[commService.counterShort];
					System.arraycopy(commService.buffer, 0, pkt, 0, commService.counterShort);
					if (pkt[commService.counterShort - 1] != CommService.checksum(pkt))
						continue;
					switch (commService.flagQ) {
						case 1:
							if (commService.handler != null) {
								synchronized (commService.handler) {
									commService.handler.obtainMessage(what, pkt[5],
											pkt[6], null).sendToTarget();
								}
							}
							continue;
						case 2: {
							// Bytes 5 to 8 form a little-endian IEEE float for the dose rate;
							// bytes 9 and 10 form the intensity.
							int bits = 0;
							for (int n = 0; n < 4; n++)
								bits |= (pkt[n + 5] & 255) << n * 8;

							ServiceHelper.service.model.doseRate = Float
									.intBitsToFloat(bits);
							ServiceHelper.service.model.intensity = (short) ((short) (pkt[10] & 255) << 8 | (short) (pkt[9] & 255));
							if (commService.handler != null) {
								synchronized (commService.handler) {
									commService.handler.obtainMessage(what, -1, -1, null)
											.sendToTarget();
								}
							}
							continue;
						}
						case 3: {
							// The connection's spectrum state decides whether a type 3 packet
							// starts a transfer, carries data or ends it.
							commService.startPolling();
							if (commService.isSpectrumStart() && pkt[5] == 1) {
								commService.setSpectrumRead();
								spectrum = new short[1024];
								offset = 0;
								liveTime = 0;
								ratio = 0.0f;
								continue;
							}
							if (commService.isSpectrumRead()) {
								// A data part must carry the expected subMode in byte 6; other
								// parts are ignored until it arrives.
								byte part = pkt[5];
								if (part == 3)
									continue;
								if (part == 0) {
									if (pkt[6] != commService.subMode)
										continue;
									if (commService.subMode == 0) {
										// Channel n comes from bytes 7+2n (low) and 8+2n (high),
										// so channel 1023 uses bytes 2053 and 2054.
										for (int n = 0; n < 1024; n++) {
											int m = n * 2;
											spectrum[n] = (short) ((short) (pkt[m + 7] & 0xff)
													| (short) (pkt[m + 8] & 0xff) << 8);
										}
										commService.subMode++;
									} else if (commService.subMode == 1) {
										offset = (short) ((short) (pkt[8] & 0xff) << 8 | (short) (pkt[7] & 0xff));
										liveTime = (short) ((short) (pkt[10] & 0xff) << 8 | (short) (pkt[9] & 0xff));
										int bits = 0;
										for (int n = 0; n < 4; n++)
											bits |= (pkt[n + 11] & 0xff) << n * 8;
										ratio = Float.intBitsToFloat(bits);
										commService.setSpectrumDone();
									}
									// The set command is sent after either part, with subMode 1
									// once the channels are in.
									write(CommService.buildSetCommand(commService.mode, commService.subMode));
									continue;
								}
							}
							// Only an end marker (byte 5 equal to 2) after both parts leads to
							// processing; polling stops while merging.
							if (!commService.isSpectrumDone() || pkt[5] != 2)
								continue;
							commService.stopPolling();
							finish: {
								if (commService.getStatus() != 4) {
									byte status = commService.getStatus();
									// channels from here on are cleared before the spectrum is stored
									int start = 1000;
									// Test kinds 0 and 3 use group B, kind 2 uses group A's test,
									// and any other kind uses group C.
									if (status == 7) {
										SpectrumCalibrator calibrator;
										switch (ServiceHelper.service.testKind) {
										default:
											calibrator = (SpectrumCalibrator) ServiceHelper.calcGroupC.state;
											break;
										case 0:
											calibrator = (SpectrumCalibrator) ServiceHelper.calcGroupB.state;
											break;
										case 3:
											calibrator = (SpectrumCalibrator) ServiceHelper.calcGroupB.state;
											break;
										case 2:
											calibrator = ServiceHelper.calcGroupA.test;
											break;
										}
										synchronized (calibrator.calibrationSnapshot) {
											int overflow = 0;
											short index = 0;
											// Channels are added to the stored total. The first
											// sum above 32767 sends message 9 and abandons the
											// merge, and the snapshot stays unchanged because it
											// is overwritten only after a full pass.
											do {
												if (index >= 1024)
													break;
												int sum = calibrator.calibrationSnapshot[index]
														+ spectrum[index];
												if (sum > 32767) {
													if (commService.handler != null) {
														synchronized (commService.handler) {
															commService.handler.obtainMessage(9, 0,
																	-1, null)
																	.sendToTarget();
														}
													}
													what = 9;
													overflow = 1;
													break;
												}
												spectrum[index] = (short) sum;
												index = (short) (index + 1);
											} while (true);
											if (overflow == 0) {
												for (int n = start; n < 1024; n++)
													spectrum[n] = 0;

												calibrator.elapsedSeconds += liveTime;
												System.arraycopy(spectrum, 0,
														calibrator.calibrationSnapshot, 0,
														calibrator.calibrationSnapshot.length);
												commService.saveSpectrum(
														calibrator.calibrationSnapshot,
														calibrator.elapsedSeconds);
												ServiceHelper.service.model.doseRate = ratio;
												ServiceHelper.service.model.intensity = offset;
												// A NullPointerException from processing is logged,
												// and the packet is dropped.
												try {
													calibrator.processSpectrum();
												} catch (NullPointerException e) {
													Logger.log("_COMM SERVICE_",
															"NullPointerException - no bq already");
													continue;
												}
												// A first finish notifies the handler, sets status 9
												// and phase 1 and starts worker 1. Otherwise, below
												// 21600 elapsed seconds the block is left to re-arm
												// for another spectrum, and at or above it worker 2
												// starts.
												if (!calibrator.completed
														&& calibrator.isFinished()) {
													if (commService.handler != null) {
														synchronized (commService.handler) {
															commService.handler.obtainMessage(what,
																	-1, -1, null)
																	.sendToTarget();
														}
													}
													commService.setStatus((byte) 9);
													commService.setPhase((byte) 1);
													commService.startPolling();
													calibrator.startWorker((byte) 1);
												} else {
													if (calibrator.elapsedSeconds < 21600)
														break finish;
													if (commService.handler != null) {
														synchronized (commService.handler) {
															commService.handler.obtainMessage(what,
																	-1, -1, null)
																	.sendToTarget();
														}
													}
													commService.setStatus((byte) 9);
													commService.setPhase((byte) 1);
													commService.startPolling();
													calibrator.startWorker((byte) 2);
												}
											}
											continue;
										}
									}
									// Status 8 repeats the merge for the tuning controller, using
									// its shadow buffer, period and settle checks with the same
									// limits.
									if (commService.getStatus() == 8) {
										TuningController tuningcontroller = (TuningController) ServiceHelper.calcGroupD.state;

										synchronized (tuningcontroller.shadowBuffer) {
											int overflow = 0;
											int index = 0;
											do {
												if (index >= 1024)
													break;
												int sum = tuningcontroller.shadowBuffer[index]
														+ spectrum[index];
												if (sum > 32767) {
													if (commService.handler != null) {
														synchronized (commService.handler) {
															commService.handler.obtainMessage(9, 0, -1,
																	null)
																	.sendToTarget();
														}
													}
													what = 9;
													overflow = 1;
													break;
												}
												spectrum[index] = (short) sum;
												index = (short) (index + 1);
											} while (true);
											if (overflow == 0) {
												for (int n = start; n < 1024; n++)
													spectrum[n] = 0;

												tuningcontroller.period += liveTime;
												System.arraycopy(spectrum, 0,
														tuningcontroller.shadowBuffer, 0,
														tuningcontroller.shadowBuffer.length);
												commService.saveSpectrum(
														tuningcontroller.shadowBuffer,
														tuningcontroller.period);
												ServiceHelper.service.model.doseRate = ratio;
												ServiceHelper.service.model.intensity = offset;
												try {
													tuningcontroller.step();
												} catch (NullPointerException e) {
													Logger.log("_COMM SERVICE_",
															"NullPointerException - no bq already");
													continue;
												}
												if (!tuningcontroller.settled
														&& tuningcontroller.isSettled()) {
													if (commService.handler != null) {
														synchronized (commService.handler) {
															commService.handler.obtainMessage(what, -1,
																	-1, null).sendToTarget();
														}
													}
													commService.setStatus((byte) 9);
													commService.setPhase((byte) 1);
													commService.startPolling();
													tuningcontroller.startWorker((byte) 1);
												} else {
													if (tuningcontroller.period < 21600)
														break finish;
													if (commService.handler != null) {
														synchronized (commService.handler) {
															commService.handler.obtainMessage(what, -1,
																	-1, null).sendToTarget();
														}
													}
													commService.setStatus((byte) 9);
													commService.setPhase((byte) 1);
													commService.startPolling();
													tuningcontroller.startWorker((byte) 2);
												}
											}
										}
									}
									// Other statuses, and status 8 paths that do not break out,
									// stop here without the notice and reset below.
									continue;
								}
								synchronized (ServiceHelper.sensorRegistry.buffer) {
									int overflow = 0;
									int index = 0;
									do {
										if (index >= 1024)
											break;
										int sum = ServiceHelper.sensorRegistry.buffer[index]
												+ spectrum[index];
										if (sum > 32767) {
											if (commService.handler != null) {
												synchronized (commService.handler) {
													commService.handler.obtainMessage(12, 0, -1, null)
															.sendToTarget();
												}
											}
											what = 12;
											overflow = 1;
											break;
										}
										spectrum[index] = (short) sum;
										index = (short) (index + 1);
									} while (true);
									if (overflow != 0)
										continue;
									ServiceHelper.sensorRegistry.buffer = (short[]) spectrum
											.clone();
									Detector registry = ServiceHelper.sensorRegistry;
									boolean done;
									// Live time adds up in count, and detection runs on a fresh
									// Sample only once count reaches limit.
									if ((registry.count += liveTime) >= registry.limit) {
										Sample peak = registry.peak = new Sample();
										byte result = Detector.detect(registry.buffer, peak);
										// Result 2 sends message 12 argument 5 and stops; result 1
										// empties the peak before message 11 reports it.
										if (result == 2) {
											synchronized (commService.handler) {
												commService.handler.obtainMessage(12, 5, -1, null)
														.sendToTarget();
												continue;
											}
										}
										if (result == 1)
											ServiceHelper.sensorRegistry.peak = new Sample();
										synchronized (commService.handler) {
											Sample current = ServiceHelper.sensorRegistry.peak;
											commService.handler.obtainMessage(11, current.reading, current.count, null)
													.sendToTarget();
										}
										Sample current = registry.peak;
										// A peak seen more than 5 times ends the run: a reading
										// strictly between 482 and 513 sends message 12 argument
										// 6, and any other moves to status 5 and phase 5.
										if (current.count > 5) {
											short reading = current.reading;
											if (reading > 482 && reading < 513) {
												synchronized (commService.handler) {
													commService.handler.obtainMessage(12,
															6, -1,
															null).sendToTarget();
												}
											} else {
												commService.setStatus((byte) 5);
												commService.setPhase((byte) 5);
												commService.startPolling();
											}
											done = true;
										} else {
											// Otherwise detection waits for 30 more units: with
											// limit 60 and 20 units per spectrum, a failed try at
											// 60 moves the limit to 90, and the next try comes at
											// 100.
											registry.limit += 30;
											done = false;
										}
									} else {
										done = false;
									}
									if (done)
										continue;
								}
							}
							// Here a stored spectrum did not end a run: the handler gets code 8,
							// the buffers are cleared, and statuses 4, 7 and 8 resume polling.
							if (commService.handler != null) {
								synchronized (commService.handler) {
									commService.handler.obtainMessage(what, -1,
											-1, null).sendToTarget();
								}
							}
							spectrum = new short[1024];
							offset = 0;
							liveTime = 0;
							ratio = 0.0f;
							commService.setSpectrumRead();
							byte status = commService.getStatus();
							if (status != 4 && status != 7 && status != 8)
								continue;
							commService.startPolling();
							continue;
						}
						// Serial number from bytes 5 to 11 in reverse order; firmware from the
						// four bytes starting 17 before the end (12 to 15 of 29); sensitivity as a
						// little-endian float in bytes 16 to 19.
						case 4: {
							commService.stopPolling();
							byte model[] = new byte[7];
							model[0] = pkt[11];
							model[1] = pkt[10];
							model[2] = pkt[9];
							model[3] = pkt[8];
							model[4] = pkt[7];
							model[5] = pkt[6];
							model[6] = pkt[5];
							ServiceHelper.serialNumber = new String(model);
							int m = commService.counterShort - 17;
							ServiceHelper.firmwareVersion = Byte.toString(pkt[m]) + "."
									+ Byte.toString(pkt[m + 1]) + "."
									+ Byte.toString(pkt[m + 2]) + "."
									+ Byte.toString(pkt[m + 3]);
							int bits = 0;
							for (int l = 0; l < 4; l++)
								bits |= (0xff & pkt[l + 16]) << l * 8;

							ServiceHelper.getState().setSensitivity(Float.intBitsToFloat(bits));
							commService.setStatus((byte) 2);
							commService.setPhase((byte) 2);
							if (commService.handler != null) {
								synchronized (commService.handler) {
									commService.handler.obtainMessage(what, -1, -1, null).sendToTarget();
								}
							}
							commService.startPolling();
							continue;
						}
						// The handler gets 7 when byte 5 is 1, otherwise 8.
						case 5:
							commService.stopPolling();
							commService.setStatus((byte) 3);
							commService.setPhase((byte) 1);
							if (commService.handler != null) {
								synchronized (commService.handler) {
									int arg = 8;
									if (pkt[5] == 1)
										arg = 7;
									commService.handler.obtainMessage(what, arg, -1, null)
											.sendToTarget();
								}
							}
							commService.startPolling();
							continue;
						case 8:
							commService.stopPolling();
							commService.setStatus((byte) 3);
							commService.setPhase((byte) 1);
							if (commService.handler != null) {
								synchronized (commService.handler) {
									commService.handler.obtainMessage(what, -1, -1, null)
											.sendToTarget();
								}
							}
							commService.startPolling();
							continue;
						default:
							continue;
					}
				}
			}
		} catch (IOException e) {
			// Any failure, including end of stream, ends the loop: with status 0 the thread
			// interrupts itself, otherwise the connection is reported lost.
			Logger.log("_COMM SERVICE_", (new StringBuilder()).append(
					"disconnected_IOException: ").append(
					e.getMessage()).toString());
			if (commService.getStatus() == 0)
				try {
					interrupt();
				} catch (Exception ignored) {

				}
			else
				commService.onConnectionLost();
		} catch (Exception e) {
			Logger.log("_COMM SERVICE_", (new StringBuilder()).append(
					"disconnected_Exception: ").append(
					e.getMessage()).toString());
			e.printStackTrace();
			if (commService.getStatus() == 0)
				try {
					interrupt();
				} catch (Exception ignored) {

				}
			else
				commService.onConnectionLost();
		}


	}
}
