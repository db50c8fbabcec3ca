/*
 * Stand-in for the home-automation controller's device table, not the real controller.
 * Part of ControllerStub: it reads the device file, applies the command texts the app sends and
 * prints each device's state as the status line the app parses.
 *
 * Device file (windows-1252 text), one entry a line:
 *   - blank lines and lines starting with '#' are skipped;
 *   - a line starting with '>' is a command, applied once after the whole file is read, in order
 *     (sets the starting state; same forms as the app sends, e.g. ">BIR0000B1-1%I");
 *   - every other line is an APPINFO catalogue line, sent back as it is written (CLK and TPL lines
 *     are re-printed from their current state). Its first 9 chars (type + 6-char address) name the
 *     module; "-n" right after the address names channel n. CLK lines give the clock's starting
 *     time [10,18), day mask [19,21) and date [22,30), name from 31; TPL lines the time [10,18) and
 *     temperature from 19; a VAR whose line holds "[VALU" reports its value (D line), other VARs
 *     on/off (O line). TPR, CAM and STA lines are catalogue only.
 * One command exists only here, never sent by the app: "%C<t>" sets a temperature sensor's
 * measured temperature (e.g. ">TE10000T1%C21.5").
 */
package hu.kz.domremote2.stubs;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class ControllerDevices {
	static final Charset CP1252 = Charset.forName("windows-1252");
	private static final String OUT = "DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|MEM|LED|DET";
	private static final String IN = "SFE|I20|IS[0-9]|PBL";
	private static final String SHUTTER = "TRV|TPV|V24";
	private static final String TEMP = "TE[0-9]|LC3|LT[0-9]|T35|TSB|I10|MBD";

	private static class Module {
		String type, addr, name = "", mode = "AUTO", regMode = "OFF", time = "00:00:00", date = "00/00/00";
		char letter;
		boolean numeric;
		int mask; // output / input / fan bits; VAR and SYS value
		double temp, setpoint, regSetpoint;
		// per channel: DIM {level}; DMX {slot 1..8}; AMP {volume, MHz, kHz, output 0=TUNE 1..4=AUXn}
		TreeMap<Integer, int[]> ch = new TreeMap<Integer, int[]>();
	}

	private final Map<String, Module> modules = new LinkedHashMap<String, Module>();
	private final List<String> catalogue = new ArrayList<String>();

	ControllerDevices(Path file) throws IOException {
		List<String> commands = new ArrayList<String>();
		for (String line : Files.readAllLines(file, CP1252)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			if (line.startsWith(">")) {
				commands.add(line.substring(1).trim());
				continue;
			}
			if (line.length() < 10)
				throw new IOException("Device line too short: " + line);
			catalogue.add(line);
			String type = line.substring(0, 3);
			if (type.matches("TPR|CAM|STA"))
				continue;
			Module m = modules.get(line.substring(0, 9));
			if (m == null) {
				m = new Module();
				m.type = type;
				m.addr = line.substring(3, 9);
				modules.put(line.substring(0, 9), m);
			}
			m.numeric |= type.equals("VAR") && line.contains("[VALU");
			if (type.equals("CLK") || type.equals("TPL")) {
				m.letter = line.charAt(9);
				m.time = line.substring(10, 18);
				if (type.equals("CLK")) {
					m.mask = Integer.parseInt(line.substring(19, 21), 16);
					m.date = line.substring(22, 30);
					m.name = line.length() > 31 ? line.substring(31) : "";
				} else {
					m.temp = Double.parseDouble(line.substring(19).trim());
				}
			} else if (line.charAt(9) == '-') {
				int n = Character.digit(line.charAt(10), 16);
				if (type.equals("DMX"))
					m.ch.put(n, new int[8]);
				else if (type.equals("AMP"))
					m.ch.put(n, new int[] { 0, 87, 500, 0 });
				else
					m.ch.put(n, new int[1]);
			}
		}
		for (String c : commands)
			apply(c);
	}

	/** The catalogue lines, in file order, with CLK and TPL lines showing their current state. */
	List<String> catalogue() {
		List<String> lines = new ArrayList<String>();
		for (String line : catalogue) {
			Module m = modules.get(line.substring(0, 9));
			if (line.startsWith("CLK") || line.startsWith("TPL"))
				lines.addAll(status(m, 0));
			else
				lines.add(line);
		}
		return lines;
	}

	/** Every module's status lines. */
	List<String> allStatus() {
		List<String> lines = new ArrayList<String>();
		for (Module m : modules.values())
			lines.addAll(status(m, 0));
		return lines;
	}

	/** Status lines of "TYPEaddr6" (all channels) or "TYPEaddr6-n" (channel n of AMP/DMX); null if unknown. */
	List<String> status(String key) {
		Module m = modules.get(key.length() > 9 ? key.substring(0, 9) : key);
		if (m == null)
			return null;
		return status(m, key.length() > 10 ? Integer.parseInt(key.substring(10)) : 0);
	}

	/**
	 * Applies one command, "TYPEaddr6[-n[-m]][%op...]", and returns the new status lines of what
	 * it changed (empty for an unknown module or a malformed command).
	 */
	List<String> apply(String cmd) {
		Module m = cmd.length() >= 9 ? modules.get(cmd.substring(0, 9)) : null;
		if (m == null)
			return Collections.emptyList();
		try {
			String rest = cmd.substring(9);
			int pct = rest.indexOf('%');
			String[] chs = (pct < 0 ? rest : rest.substring(0, pct)).split("-");
			int n = chs.length > 1 ? Integer.parseInt(chs[1].trim()) : 1;
			int slot = chs.length > 2 ? Integer.parseInt(chs[2].trim()) : 1;
			if (pct < 0) {
				toggle(m, n);
			} else {
				for (String op : rest.substring(pct + 1).split("%"))
					op(m, n, slot, op.trim());
			}
			return status(m, m.type.matches("AMP|DMX") ? n : 0);
		} catch (RuntimeException e) {
			System.out.println("ControllerStub: bad command " + cmd + ": " + e);
			return Collections.emptyList();
		}
	}

	private void op(Module m, int n, int slot, String op) {
		if (op.isEmpty())
			return;
		String v = op.substring(1);
		switch (op.charAt(0)) {
		case 'I':
		case 'H':
			set(m, n, true);
			break;
		case 'O':
		case 'L':
			set(m, n, false);
			break;
		case 'P': // P1/P3 press, P2/P4 release: inputs follow the button, outputs toggle on P1
			if (m.type.matches(IN))
				set(m, n, v.equals("1") || v.equals("3"));
			else if (v.equals("1"))
				toggle(m, n);
			break;
		case 'D':
			int d = Integer.parseInt(v.trim());
			if (m.type.equals("AMP"))
				channel(m, n)[0] = Math.max(0, Math.min(255, d));
			else if (m.type.matches("VAR|SYS"))
				m.mask = Math.max(0, Math.min(255, d));
			else
				channel(m, n)[0] = Math.max(0, Math.min(100, d));
			break;
		case 'X':
			channel(m, n)[slot - 1] = Math.max(0, Math.min(255, Integer.parseInt(v.trim())));
			break;
		case 'T':
			if (m.type.equals("TPL"))
				m.temp = Double.parseDouble(v);
			else
				m.setpoint = Double.parseDouble(v);
			break;
		case 'U':
			m.regSetpoint = Double.parseDouble(v);
			break;
		case 'C':
			m.temp = Double.parseDouble(v);
			break;
		case 'M':
			String[] modes = { null, "ABSENCE", "AUTO", null, null, "COMFORT", "FROST" };
			if (modes[Integer.parseInt(v)] != null)
				m.mode = modes[Integer.parseInt(v)];
			break;
		case 'R':
			m.regMode = new String[] { "OFF", "HEATING", "COOLING", "MIXED" }[Integer.parseInt(v)];
			break;
		case 'K': // HH:MM:SS mask DD/MM/YY
			String[] f = v.trim().split(" +");
			m.time = f[0];
			m.mask = Integer.parseInt(f[1], 16);
			m.date = f[2];
			break;
		case 'F': // frequency in MHz, e.g. 102.5; selects the tuner
			double mhz = Double.parseDouble(v);
			int[] a = channel(m, n);
			a[1] = (int) mhz;
			a[2] = (int) Math.round((mhz - a[1]) * 1000);
			a[3] = 0;
			break;
		case 'A': // A1..A4 AUX inputs, A5 tuner
			int in = Integer.parseInt(v);
			channel(m, n)[3] = in >= 1 && in <= 4 ? in : 0;
			break;
		default:
			throw new IllegalArgumentException("unknown operation " + op);
		}
	}

	private int[] channel(Module m, int n) {
		int[] c = m.ch.get(n);
		if (c == null)
			throw new IllegalArgumentException("no channel " + n);
		return c;
	}

	private void toggle(Module m, int n) {
		if (m.type.matches("VAR|SYS"))
			m.mask = m.mask == 0 ? 1 : 0;
		else
			m.mask ^= 1 << (n - 1);
	}

	private void set(Module m, int n, boolean on) {
		int bit = 1 << (n - 1);
		if (m.type.matches("VAR|SYS")) {
			m.mask = on ? 1 : 0;
		} else if (m.type.matches(SHUTTER)) {
			// outputs pair up (1 up / 2 down, 3 / 4, ...): switching one on stops its partner
			m.mask &= ~(3 << ((n - 1) & ~1));
			if (on)
				m.mask |= bit;
		} else if (m.type.equals("FAN") && on && n <= 5) {
			// outputs 1-3 are the speeds, 4 heating and 5 cooling: one of each group at a time
			m.mask = (m.mask & ~(n <= 3 ? 0x07 : 0x18)) | bit;
		} else {
			m.mask = on ? m.mask | bit : m.mask & ~bit;
		}
	}

	private List<String> status(Module m, int only) {
		List<String> lines = new ArrayList<String>();
		String p = m.type + m.addr;
		if (m.type.matches(OUT + "|" + SHUTTER + "|FAN")) {
			lines.add(p + "O" + hex2(m.mask));
		} else if (m.type.matches(IN)) {
			lines.add(p + "I" + hex2(m.mask));
		} else if (m.type.matches("VAR|SYS")) {
			lines.add(p + (m.numeric ? "D" : "O") + hex2(m.mask));
		} else if (m.type.matches("DIM|D10")) {
			StringBuilder sb = new StringBuilder(p + "D");
			for (int i = 1; i <= (m.ch.isEmpty() ? 1 : m.ch.lastKey()); i++)
				sb.append(hex2(m.ch.containsKey(i) ? m.ch.get(i)[0] : 0));
			lines.add(sb.toString());
		} else if (m.type.matches(TEMP)) {
			lines.add(p + "T" + String.format(Locale.ROOT, "%4.1f %4.1f %s ", m.temp, m.setpoint, m.mode));
			lines.add(p + "U" + String.format(Locale.ROOT, "%4.1f %4.1f %s ", m.temp, m.regSetpoint, m.regMode));
		} else if (m.type.equals("CLK")) {
			lines.add(p + m.letter + m.time + " " + hex2(m.mask) + " " + m.date + " " + m.name);
		} else if (m.type.equals("TPL")) {
			lines.add(p + m.letter + m.time + " " + String.format(Locale.ROOT, "%.1f", m.temp));
		} else {
			for (Map.Entry<Integer, int[]> e : m.ch.entrySet()) {
				if (only != 0 && e.getKey() != only)
					continue;
				int[] c = e.getValue();
				if (m.type.equals("DMX")) {
					StringBuilder sb = new StringBuilder(p + "-" + e.getKey() + "-");
					for (int s : c)
						sb.append(hex2(s));
					lines.add(sb.toString());
				} else if (m.type.equals("AMP")) {
					lines.add(p + "S" + e.getKey() + "-" + hex2(c[0]) + "-" + (c[3] == 0 ? "TUNE" : "AUX" + c[3]) + "-"
							+ Integer.toHexString(c[1]).toUpperCase(Locale.ROOT) + "-"
							+ Integer.toHexString(c[2]).toUpperCase(Locale.ROOT));
				}
			}
		}
		return lines;
	}

	private static String hex2(int v) {
		return String.format("%02X", v);
	}
}
