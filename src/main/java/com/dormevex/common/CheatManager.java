/*
 * Keeps the cheat list for one ROM in memory, loads it from and saves it to an XML file whose path
 * comes from the ROM path, and sends the enabled codes to the engine. openFile sets the file,
 * reads it and can apply the cheats right away. readFile and writeFile do nothing until a file is
 * set. Every cheat, typed or read back, goes through addCheat. Applying clears the engine's codes,
 * then adds each non-empty line of each enabled cheat.
 */
package com.dormevex.common;

import android.util.Xml;

import com.dormevex.engine.GbaEngine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class CheatManager {
	public class Cheat {
		public String code = null;
		public boolean enabled = true;
		public String name = null;

		@Override
		public String toString() {
			if (code == null) {
				return "";
			} else {
				return (name == null) ? code : (name + "\n" + code);
			}
		}
	}

	private File file = null;
	private List<Cheat> cheats = new ArrayList<Cheat>();

	public void openFile(String romPath, boolean apply) {
		file = new File(SavePaths.getCheatFile(romPath));
		readFile();
		if (apply) applyEnabledCheats();
	}

	public void close(boolean apply) {
		clearCheats(apply);
		file = null;
	}

	public boolean addCheat(String name, String code, boolean enabled) {
		// Rejects a null or invalid code and any cheat beyond the 256th; stored codes are
		// upper-cased.
		if (code == null || !isValidCheat(code) || cheats.size() >= 256)
			return false;
		Cheat cheat = new Cheat();
		if (name != null)
			cheat.name = name;
		cheat.code = code.toUpperCase();
		cheat.enabled = enabled;
		cheats.add(cheat);
		return true;
	}

	public void clearCheats(boolean apply) {
		cheats.clear();
		if (apply) {
			applyEnabledCheats();
		}
	}

	public int getCount() {
		return cheats.size();
	}

	public Cheat getCheat(int index) {
		if (index >= cheats.size())
			return null;
		return cheats.get(index);
	}

	public void removeCheat(int index) {
		if (index < cheats.size())
			cheats.remove(index);
	}

	public void writeFile() {
		if (file == null)
			return;
		BufferedOutputStream out = null;
		try {
			// An empty list deletes the file instead of writing an empty root element.
			if (cheats.isEmpty()) {
				file.delete();
			} else {
				out = new BufferedOutputStream(new FileOutputStream(file));
				XmlSerializer xml = Xml.newSerializer();
				xml.setOutput(out, "UTF-8");
				xml.startDocument(null, null);
				xml.startTag(null, "cheats");
				for (int i = 0; i < cheats.size(); i++) {
					Cheat cheat = cheats.get(i);
					xml.startTag(null, "item");
					// "disabled" is written only for disabled cheats and "name" only when
					// non-empty, which matches the defaults readFile assumes when these are
					// absent.
					if (!cheat.enabled)
						xml.attribute(null, "disabled", "true");
					xml.attribute(null, "code", cheat.code);
					if (cheat.name != null && cheat.name.length() != 0)
						xml.attribute(null, "name", cheat.name);
					xml.endTag(null, "item");
				}
				xml.endTag(null, "cheats");
				xml.endDocument();
			}
		} catch (Exception ex) {
			// ignore write errors
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception ex) {
			}
		}
	}

	public void readFile() {
		if (file == null)
			return;
		BufferedInputStream in = null;
		try {
			// Appends to the current list without clearing it first; if no file exists, the list
			// is left as it was.
			if (file.exists()) {
				in = new BufferedInputStream(new FileInputStream(file));
				XmlPullParser xml = Xml.newPullParser();
				xml.setInput(in, "UTF-8");
				for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
					if (event == XmlPullParser.START_TAG && xml.getName().equals("item")) {
						String code = xml.getAttributeValue(null, "code");
						String name = xml.getAttributeValue(null, "name");
						String disabled = xml.getAttributeValue(null, "disabled");
						boolean enabled = true;
						// A missing attribute, or any value other than "true", keeps the cheat
						// enabled.
						if (disabled != null)
							enabled = !disabled.equals("true");
						// Going through addCheat drops invalid codes and anything past the 256
						// limit, and upper-cases the rest.
						addCheat(name, code, enabled);
					}
				}
			}
		} catch (Exception ex) {
			// do nothing if error reading XML
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception ex) {
			}
		}
	}

	public void applyEnabledCheats() {
		// Clearing first means a cheat that was disabled or removed stops being active at the next
		// apply.
		GbaEngine.clearCheatCode();
		for (int i = 0; i < cheats.size(); i++) {
			Cheat cheat = cheats.get(i);
			if (cheat.enabled) {
				applyCheatCode(cheat.code);
			}
		}
	}

	public void applyCheatCode(String cheatCode) {
		for (int l = 0;; l++) {
			String line = getLine(cheatCode, l);
			if (line == null) break;
			if (line.length() != 0) {
				GbaEngine.addCheatCode(line);
			}
		}
	}

	public static boolean isValidCheat(String cheatCode) {
		for (int l = 0;; l++) {
			String line = getLine(cheatCode, l);
			if (line == null) break;
			if (line.length() != 0 && !GbaEngine.isValidCheatCode(line))
				return false;
		}
		return true;
	}

	public static String getLine(String text, int lineNum) {
		for (int i = 0; text != null; i++) {
			String line = text;
			int r = text.indexOf("\n");
			if (i == lineNum) {
				if (r != -1)
					line = text.substring(0, r);
				return line.replace("\r", "");
			}
			if (r == -1)
				return null;
			text = text.substring(r + 1);
		}
		return null;
	}
}
