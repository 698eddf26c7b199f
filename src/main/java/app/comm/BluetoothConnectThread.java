package app.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import logging.Logger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Timer;
import java.util.UUID;

// Отдельный поток, который создаёт и подключает BT-сокет для сервиса.
final class BluetoothConnectThread extends Thread {
	/**
	 * Owning service; run() stores the socket and streams on it and calls back into it with the
	 * result.
	 */
	final CommService service;
	BluetoothDevice device;
	/**
	 * Checked between the steps of run(). Once set, run() returns without resetting the service or
	 * reporting any outcome.
	 */
	boolean cancelled = false;

	/**
	 * Runs on the creating thread. It takes the device address from the shared DetectorInfo. A
	 * bonding or bonded device has its bond removed before the connect; otherwise the bond is left
	 * alone.
	 */
	public BluetoothConnectThread(CommService parent) {
		service = parent;	
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(ServiceHelper.getState().address);
		// Удалить сопряжение, если устройство сопрягается или уже сопряжено.
		try {
			int bondState = device.getBondState();
			if (bondState != BluetoothDevice.BOND_BONDING && bondState != BluetoothDevice.BOND_BONDED)
				return;
		} catch (SecurityException e1) {
			return;
		}
		// removeBond is not public API, so it is reached by reflection. Any failure is only logged
		// and the connect still goes ahead.
		try {
			device.getClass().getMethod("removeBond").invoke(device);
		} catch (NoSuchMethodException e2) {
			Logger.log("_COMM SERVICE_","_removeBond()_NoSuchMethodException");
		} catch (IllegalAccessException e2) {
			Logger.log("_COMM SERVICE_","_removeBond()_IllegalAccessException");
		} catch (InvocationTargetException e2) {
			Logger.log("_COMM SERVICE_","_removeBond()_InvocationTargetException");
		}
	}

	@Override
	public final void run() {
		this.setName("ConnectThread");
		
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Сделайте сокет BluetoothSocket для подключения с помощью ввода/вывода потоков.
		boolean ret = false;
		CommService srv = service;
		// Fixed service record UUID the RFCOMM socket is created for.
		UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		
		try {
			connect: {
				// Отменить обнаружение Bluetooth, поскольку оно замедляет подключение. Without the
				// scan permission it throws, and the catch below reports a failed connect.
				adapter.cancelDiscovery();
				BluetoothSocket tmp;
				try {
					tmp = device.createRfcommSocketToServiceRecord(uuid);
				} catch (IOException e1) {
					Logger.log("_COMM SERVICE_","socket creation failed_" + e1.getMessage());
					break connect;
				}
				// Published before connect() so the timeout task, running on the timer thread, can
				// close this same socket.
				srv.socket = tmp;
				if (cancelled)
					break connect;
				// Сделайте blocking вызов соединения через
				// сокет. Это вернется, только если она будет успешной или есть исключение
				Timer timer = new Timer();
				try {
					// через 15 с таймер закроет сокет, если подключение зависло
					timer.schedule(new MeasurementTask(srv), 15000L);
					srv.socket.connect();
				} catch (SecurityException e2) {
					break connect;
				} catch (IOException e) {
					Logger.log("_COMM SERVICE_","Socket connecting exception_" + e.getMessage());
					try {
						srv.socket.close();
					} catch (IOException e1) {
					}
					break connect;
				} finally {
					// Cancelled on every path so a late timer cannot close a socket that has
					// already connected.
					timer.cancel();
				}
				if (cancelled)
					break connect;
				// получить сокет потоки BluetoothSocket для потоковой передачи при соединении
				try {
					srv.inStream = srv.socket.getInputStream();
					srv.outStream = srv.socket.getOutputStream();
					// Success requires both streams.
					ret = true;
				} catch (IOException e) {
					Logger.log("_COMM SERVICE_","in/out socket streams not created_" + e.getMessage());	
				}
			}
		} catch (Exception e) {
			// любая другая ошибка означает неудачное подключение
		}
		// After cancel, nothing is reset and neither success nor failure is reported.
		if (cancelled)
			return;
			synchronized (service) {
				// Сбросить ConnectThread, поскольку мы сделали свою работу.
				service.connectThread = null;
			}
		// при успехе перейти к ConnectedThread, чтобы начать работу с устройством.
		if (ret)
			service.startConnected();
		else
			CommService.onConnectFailed(service);
	}

	
}
