package dac.servers;

import dac.servers.aims.AIMSServer;
import dac.util.CertificateDecoder;

import java.util.Calendar;
import java.util.Date;

/**
 * Dongle reader.
 * 
 */
class DongleFull extends DongleBase {
	/** Dongle device address. */
	private static final int ADDRESS = 255;
	/** Open area for memory reading. */
	private static final byte MEMORY = 77;
	/** Closed area for memory reading. */
	private static final byte SECURE = 83;
	/** Serial number register start number. */
	private static final byte SERIAL_REG = 0;
	/** Serial number register length. */
	private static final int SERIAL_LEN = 4;
	protected static final int SECURE_LEN = 4;
	/** Security key register length. */
	private static final int KEY_LEN = 1;
	/** Certificate date length. */
	private static final int DATE_LEN = 8;
	/** Option length. */
	private static final int OPTION_LEN = 1;
	/** Blenders option length. */
	private static final int BLENDERS_LEN = 1;
	/** Extension control option length. */
	private static final int EXTR_CTRL_LEN = 1;
	/** AIMS option length. */
	private static final int AIMS_LEN = 1;
	/** Number of common memory bytes. */
	protected static final int MEMORY_LEN = KEY_LEN + DATE_LEN + OPTION_LEN + BLENDERS_LEN + EXTR_CTRL_LEN + AIMS_LEN;
	protected static final int AIMS_OP = 1;
	protected static final int EXTCTRL_OPT = 2;
	protected static final int BLENDERS = 3;
	/** Security key register number. */
	private static final byte KEY_REG = 0;
	/** Certificate date register number. */
	private static final byte DATE_REG = 1;
	/** Blenders option number. */
	private static final byte BLENDERS_REG = 9;
	/** Extension control option number. */
	private static final byte EXTR_CNTRL_REG = 10;
	/** AIMS communication option number. */
	private static final byte AIMS_REG = 11;
	/** DNS control option number. */
	private static final byte DNS_CNTRL_REG = 12;

	private short dongleAbsent;
	private short dongleReadCount;

	/**
	 * Opens dongle and reads registers.
	 */
	DongleFull() {
		super(MlanDac.getDeviceManager());

		G2Server.debug.println("[Dongle] Reading security key...");

		// readDongle() returns true on error, so the values are logged only after a complete read.
		if (!readDongle()) {
			G2Server.debug.println("[Dongle] serial   = " + serial);
			G2Server.debug.println("[Dongle] date     = " + new Date(certificateDate));
			G2Server.debug.println("[Dongle] blenders = " + maxBlenders);
			G2Server.debug.println("[Dongle] extCtrl  = " + extCtrl);
			G2Server.debug.println("[Dongle] AIMS     = " + AIMS);
			G2Server.debug.println("[Dongle] DNSCtrl  = " + dnsCtrl);
		} else {
			G2Server.debug.println("[Dongle] Error: Unable to read security key!");
		}

		dongleAbsent = 0;
	}

	/**
	 * Reads certificate, verifies it and writes it to the security key.
	 * 
	 * @param cert Certificate text.
	 * @return The code which identifies the result of the operation.
	 */
	@Override
	public int registerCertificate(final String cert) {
		// Decode the certificate
		final CertificateDecoder reg = new CertificateDecoder(cert);

		// Check if the certificate contains error
		if (reg.result != 0) {
			// Codes: 2 undecodable certificate, 4 serial mismatch, 3 date not newer, 1 dongle
			// write failed, 0 stored.
			return 2;
		}

		// Check if the SN from the certificate corresponds to the dongle serial number
		if (reg.serial != serial) {
			return 4;
		}

		long date = reg.getTimestamp();

		// Check if certificate date is later than the one already stored.
		if (date <= certificateDate) {
			// An equal date is rejected too, so the same certificate cannot be applied twice.
			return 3;
		}

		// Write certificate date to the dongle.
		for (int i = 0; i < DATE_LEN; i++) {
			// The date is stored most significant byte first across registers 1 to 8. With i = 0,
			// bits 56-63 go to register 1.
			if (!writeRegister((byte) (DATE_REG + i), (byte) (date >>> (8 * (DATE_LEN - 1 - i))))) {
				return 1;
			}
		}

		// Write the option register.
		int regval = reg.value;

		// With sim 2, the certificate value adds to the current blender count, e.g. 6 + 4 = 10. If
		// the sum is over 256, the value is written alone.
		if ((reg.register == BLENDERS_REG) && (reg.sim == 2)) {
			// add existing blenders if the sum fits
			if ((regval + maxBlenders) <= 256) {
				regval += maxBlenders;
			}
		}

		if (!writeRegister((byte) reg.register, (byte) regval)) {
			return 1;
		}

		switch (reg.register) {
			case BLENDERS_REG:
				maxBlenders = regval;
				break;

			case EXTR_CNTRL_REG:
				extCtrl = regval;
				break;

			case DNS_CNTRL_REG:
				dnsCtrl = regval;
				break;
		}

		G2Server.debug.println("Security key register " + reg.register + " updated to " + regval);

		// This is updated only after every write succeeded, so a failed write keeps the old date
		// in memory.
		certificateDate = date;

		return 0;
	}

	/**
	 * Checks dongle.
	 * 
	 * @return <code>true</code> if the dongle has been missing and was not
	 *         inserted again within ten minutes.
	 */
	@Override
	public boolean checkDongle() {
		// Update security data on every 6th call.
		if (++dongleReadCount >= 6) {
			// This runs on calls 6, 12, 18 and so on, refreshing all registers.
			readDongle();
			dongleReadCount = 0;
		}

		if (readSerial()) {
			// After three consecutive failed serial checks, the caller is blocked for up to ten
			// minutes, polling every 5 seconds. A matching serial resets the count.
			if (++dongleAbsent >= 3) {
				// Dongle has been removed.
				// Now check if it has been inserted again.
				final long time = System.currentTimeMillis();

				while (System.currentTimeMillis() - time < (10 * 60 * 1000)) {
					if (!readSerial()) {
						dongleAbsent = 0;

						return false;
					}

					try {
						Thread.sleep(5 * 1000);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();

						// An interrupt ends the wait as present and leaves dongleAbsent unchanged.
						return false;
					}
				}

				return true;
			}
		} else {
			dongleAbsent = 0;
		}

		return false;
	}

	/**
	 * Reads dongle serial number and compares it with the stored one.
	 * 
	 * @return <code>true</code> if the serial number can't be read or differs.
	 */
	private boolean readSerial() {
		// A serial of -1 is always treated as missing.
		if (serial == -1L) {
			return true;
		}

		long serialTemp = 0L;

		for (byte i = 0; i < SERIAL_LEN; i++) {
			int reg = readSecureRegister((byte) (SERIAL_REG + i));

			if (reg == -2) {
				return true; // No device access
			}

			// The four register bytes form the serial most significant byte first, e.g. 0, 0, 1, 2
			// gives 258.
			serialTemp *= 256;
			serialTemp += reg;
		}

		return serialTemp != serial;
	}

	/**
	 * Reads register.
	 * 
	 * @param reg Register number.
	 * @return Reg value.
	 */
	private int readRegister(final byte reg) {
		return deviceManager.getDevice(1).getDongleMemory(ADDRESS, MEMORY, reg);
	}

	/**
	 * Reads secured register from dongle.
	 * 
	 * @param reg Register number.
	 * @return Register value.
	 */
	private int readSecureRegister(final byte reg) {
		return deviceManager.getDevice(1).getDongleMemory(ADDRESS, SECURE, reg);
	}

	/**
	 * Writes register.
	 * 
	 * @param reg Register number.
	 * @param data Data to write.
	 * @return Whether the write succeeded.
	 */
	private boolean writeRegister(byte reg, byte data) {
		return deviceManager.getDevice(1).setDongleMemory(ADDRESS, MEMORY, reg, data);
	}

	/**
	 * Reads dongle data to the class fields.
	 * 
	 * @return <code>true</code> if error has occured.
	 */
	private boolean readDongle() {
		// Read serial number, the secure register.
		long serialTemp = 0;

		for (byte i = 0; i < SERIAL_LEN; i++) {
			int reg = readSecureRegister((byte) (SERIAL_REG + i));

			if (reg == -2) {
				return true; // No device access
			}

			serialTemp *= 256;
			serialTemp += reg;
		}

		// serial is set before the other reads, so it keeps the new value even if a later read
		// fails.
		serial = serialTemp;

		int key = readRegister(KEY_REG);

		// Read security key.
		if (key == -2) {
			this.key = 0;

			return true;
		} else {
			this.key = key;
		}

		// Read certificate date.
		long date = 0;

		// Registers 1 to 8 hold the date in the same byte order that registerCertificate() writes.
		for (byte i = 1; i < (1 + DATE_LEN); i++) {
			key = readRegister(i);

			if (key == -2) {
				return true;
			}

			date *= 256;
			date += key;
		}

		certificateDate = date;

		// Read max blenders count.
		key = readRegister(BLENDERS_REG);

		if (key == -2) {
			return true;
		}

		maxBlenders = key;

		// Test time-limited controls.
		Calendar calendar = Calendar.getInstance();
		long now = System.currentTimeMillis();

		key = readRegister(EXTR_CNTRL_REG);

		if (key == -2) {
			return true;
		} else if (key < 255) {
			calendar.setTimeInMillis(certificateDate);
			calendar.add(Calendar.DAY_OF_MONTH, key);

			if (calendar.getTimeInMillis() < now) {
				key = 0;
				writeRegister(EXTR_CNTRL_REG, (byte) 0);
			}
		}

		extCtrl = key;

		key = 0;

		// With AIMS disallowed the register is not read, and AIMS stays 0.
		if (AIMSServer.allowAIMS) { // Be sure AIMS allowed at all
			key = readRegister(AIMS_REG);

			if (key == -2) {
				return true;
			} else if (key < 255) {
				// test time limitations
				calendar.setTimeInMillis(certificateDate);
				calendar.add(Calendar.DAY_OF_MONTH, key);

				if (calendar.getTimeInMillis() < now) {
					key = 0;
					writeRegister(AIMS_REG, (byte) 0);
				}
			}
		}

		AIMS = key;

		// Initialise DNS control variable.
		key = readRegister(DNS_CNTRL_REG);

		if (key == -2) {
			return true;
		} else if (key < 255) {
			calendar.setTimeInMillis(certificateDate);
			calendar.add(Calendar.DAY_OF_MONTH, key);

			if (calendar.getTimeInMillis() < now) {
				key = 0;
				writeRegister(DNS_CNTRL_REG, (byte) 0);
			}
		}

		dnsCtrl = key;

		return false;
	}
}
