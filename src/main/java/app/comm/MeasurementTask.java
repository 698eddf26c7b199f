/*
 * Timer task whose run() does one of four jobs chosen by mode, casting target to match. Mode 0
 * closes the service socket when a connect hangs: BluetoothConnectThread schedules it 15 s ahead
 * and cancels the timer once connect() returns. Mode 2 refreshes a DeviceController and posts
 * message 13. Modes 1, 3 and any other value each pull one frame from a DemoSource, write it into
 * the shared ServiceHelper calculators and scanState series, and post message 8, then message 9
 * when the run ends. In every mode except 0, exceptions are swallowed, so a bad frame just ends
 * that tick.
 */
package app.comm;

import java.io.IOException;
import java.util.TimerTask;

import logging.Logger;

final class MeasurementTask extends TimerTask {
// 0 = закрыть сокет по таймауту подключения, остальные режимы обрабатывают кадры источника
	public int mode;
	/**
	 * Cast per mode: CommService for 0, DeviceController for 2, and DemoSource for 1, 3 and every
	 * other value.
	 */
	final Object target;
	
	public MeasurementTask(int m, Object o) {
		mode = m;
		target = o;
	}
	
	public MeasurementTask(final CommService s) {
		this(0, s);
	}
	
	@Override
	public final void run() {
		switch (mode) {
		case 0:
			// close_socket
			try {
				Logger.log("_COMM SERVICE_","trying to close socket");
				((CommService)target).socket.close();
			} catch (IOException e) {
				Logger.log("_COMM SERVICE_","closing socket exception" + e.getMessage());  
				return;
			} finally {
				// Runs after the catch as well, so "socket closed" is logged even when close()
				// threw.
				Logger.log("_COMM SERVICE_","socket closed"); 
			}
			break;
		case 1:
			// кадр тренда
		try {
			DerFrame frame = ((DemoSource)target).loadFrame();
			if (frame != null) {
				SpectrumCalibrator c = ServiceHelper.calcGroupA.test;
				
				c.scanQuality = frame.index;
				c.elapsedSeconds = frame.gain;
				ServiceHelper.service.model.intensity = frame.bias;
				ServiceHelper.scanState.buffers.buckets.add(new IntBox(frame.start));
				ShortBox gain = new ShortBox(frame.gain);
				ServiceHelper.scanState.floatSeries.values.add(gain);
				ServiceHelper.scanState.buffers.samples.add(gain);
				ServiceHelper.scanState.spectrum.rawLevels = frame.samples;
				c.copyToFloat(ServiceHelper.scanState.spectrum.sourceLevels, frame.samplesB);
		
				// оба значения в масштабе 1/10000
				c.derResult.lower = ((float)(frame.stop)/10000.0F);
				c.derResult.upper = ((float)(frame.width)/10000.0F);
				// X is lower minus upper and Y is lower plus upper: stop 52000 and width 3000 give
				// 5.2 and 0.3, so the point is (4.9, 5.5).
				final float newPointX = c.derResult.lower - c.derResult.upper;
				final float newPointY = c.derResult.lower + c.derResult.upper;
				Coordinate newPoint = new Coordinate(newPointX,newPointY,frame.flags);
				ServiceHelper.scanState.floatSeries.points.add(newPoint);
				// Rounds elapsedSeconds/0.95 up to the next multiple of 10 above it. For example,
				// 100 s gives 105.3, whose tens truncate to 10, plus one, times 10 is 110. Span
				// and threshold only ever grow.
				final short value = 
						(short)(((short)(int)(c.elapsedSeconds/0.95/10.0)+1)*10);
				if (value > ServiceHelper.scanState.floatSeries.span)
					ServiceHelper.scanState.floatSeries.span = value;
				if (value > ServiceHelper.scanState.buffers.threshold)
					ServiceHelper.scanState.buffers.threshold = value;
				if (newPointY > ServiceHelper.scanState.floatSeries.max)
					ServiceHelper.scanState.floatSeries.max = newPointY;
				if (newPointX < ServiceHelper.scanState.floatSeries.min)
					ServiceHelper.scanState.floatSeries.min = newPointX;
					ServiceHelper.scanState.floatSeries.refresh();
// установить сообщение
				ServiceHelper.service.sendMessage(8, -1);
				// Below 21600, the run goes on unless a calibrator not yet completed reports
				// isFinished(), which stops the source and posts 9 with 1. At or above 21600, or
				// when no frame loads, the source is stopped and 9 with 2 is posted.
				if (c.elapsedSeconds < 21600) {
					if (!c.completed) 
						if (c.isFinished()) {
							((DemoSource)target).stop();
							ServiceHelper.service.sendMessage(9, 1);
						}
					return;
				}
			}
			((DemoSource)target).stop();
			ServiceHelper.service.sendMessage(9, 2);
		} catch (Exception e) {
			return;
		}
			break;
		case 2:
			try {
				((DeviceController)target).refresh();
				ServiceHelper.service.sendMessage(13, -1);
			} catch (Exception e) {
			}
			break;
		case 3:
		try {
			NormFrame frame = ((DemoSource)target).loadNormFrame();
			if (frame == null) {
				((DemoSource)target).stop();
			} else {
				final boolean resultsUpdated = 
						ServiceHelper.calcGroupD.applyFrame(frame);
// установить сообщение
				ServiceHelper.service.sendMessage(8, -1);
				// A false result from applyFrame ends the tick right after message 8. Otherwise
				// frame.gain picks 9 with 1 (below 21600) or 9 with 2.
				if (!resultsUpdated)
				return;
				if (frame.gain < 21600) {
					ServiceHelper.service.sendMessage(9, 1);
					return;
				}
			}
			ServiceHelper.service.sendMessage(9, 2);
		} catch (Exception e) {
			return;
		}
			break;
		default:
			// кадр спектра для текущего вида теста
		try {
			DerFrame frame = ((DemoSource)target).loadFrame();
			if (frame == null) {
				((DemoSource)target).stop();
			} else {
				CommService srv = ServiceHelper.service;
				boolean finished = false;
				processing: {
					DemoController calc;
					// Test kinds 0 and 3 use calcGroupB and kind 1 uses calcGroupC. Any other kind
					// skips all updates, leaves finished false and only posts message 8.
					if (srv.testKind == 0 || srv.testKind == 3)
						calc = ServiceHelper.calcGroupB;
					else if (srv.testKind == 1)
						calc = ServiceHelper.calcGroupC;
					else
						break processing;
					SpectrumCalibrator test = (SpectrumCalibrator) calc.state;
					test.scanQuality = frame.index;
					test.elapsedSeconds = frame.gain;
					srv.model.intensity = frame.bias;
					ServiceHelper.scanState.buffers.buckets.add(new IntBox(frame.start));
					ShortBox gain = new ShortBox(frame.gain);
					ServiceHelper.scanState.intSeries.values.add(gain);
					ServiceHelper.scanState.buffers.samples.add(gain);
					// калькулятор, в который копируются сэмплы и по которому считается шкала
					SpectrumCalibrator source;
					// In calc mode 0, a and c get the raw stop and width, and b and d get them
					// divided by the model scale (500 with scale 2.0 gives 250). The samples and
					// span then come from calcGroupB's calibrator rather than this test's.
					if (calc.mode == 0) {
						IntQuad channels = test.cs137Result;
						channels.a = frame.stop;
						channels.c = frame.width;
						float factor = ((ActivityCalculator) calc.model).scale;
						channels.b = Math.round(frame.stop / factor);
						channels.d = Math.round((float) frame.width / factor);
						source = (SpectrumCalibrator) ServiceHelper.calcGroupB.state;
					} else {
						Bounds range = test.surfaceResult;
						range.start = frame.stop;
						range.count = frame.width;
						source = test;
					}
					ServiceHelper.scanState.spectrum.rawLevels = frame.samples;
					source.copyToFloat(ServiceHelper.scanState.spectrum.sourceLevels, frame.samplesB);
					// Band bounds are stop minus and plus width: stop 500 and width 40 give 460 to
					// 540, which also widen max and min.
					final int low = Math.round(frame.stop - frame.width);
					final int high = Math.round(frame.stop + frame.width);
					ServiceHelper.scanState.intSeries.bands.add(new Band(low, high, frame.flags));
					final short value = 
							(short)(((short)(int)(source.elapsedSeconds/0.95/10.0)+1)*10);
					if (value > ServiceHelper.scanState.intSeries.span)
						ServiceHelper.scanState.intSeries.span = value;
					if (value > ServiceHelper.scanState.buffers.threshold)
						ServiceHelper.scanState.buffers.threshold = value;
					if (high > ServiceHelper.scanState.intSeries.max)
						ServiceHelper.scanState.intSeries.max = high;
					if (low < ServiceHelper.scanState.intSeries.min)
						ServiceHelper.scanState.intSeries.min = low;
					ServiceHelper.scanState.intSeries.refresh();
					// The tick counts as finished when gain reaches 21600, or when the test is not
					// completed and the source calibrator reports isFinished().
					finished = !(frame.gain < 21600 && (test.completed || !source.isFinished()));
				}
// установить сообщение
				ServiceHelper.service.sendMessage(8, -1);
				if (!finished)
					return;
				if (frame.gain < 21600) {
					ServiceHelper.service.sendMessage(9, 1);
					return;
				}
			}
			ServiceHelper.service.sendMessage(9, 2);
		} catch (Exception e) {
			return;
		}
			break;
		}
	}
}
