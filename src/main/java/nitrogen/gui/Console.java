package nitrogen.gui;

import javax.swing.JTextArea;

/**
 * The log: every line goes to the window's log area and to standard output, so a run started from
 * a terminal keeps its log after the window is closed.
 */
public class Console {

	private static JTextArea output;

	public static void setOutput(JTextArea area) {
		output = area;
	}

	public static void log(String line) {
		System.out.println(line);
		if (output != null) {
			output.append(line + "\n");
		}
	}

	public static void clear() {
		if (output != null) {
			output.setText("");
		}
	}
}
