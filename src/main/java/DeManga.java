/*
 * Starts the program from its own jar by finding the jar's path, then either handing control to
 * classes defined from that jar or first showing a license dialog. main handles relaunches with
 * ':i' or ':u' arguments. When a license text file sits beside the jar, main runs the jar straight
 * away; otherwise it builds a frame whose Yes button calls relaunchWith with the install
 * directory. loadJarAndRun defines the jar's class entries through this loader and invokes main of
 * the entry whose name starts with 'Mng.'. frame and installDir are static so the button listener
 * can reach them.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/* Usage
 * 
 *  java -jar DeManga.jar foo.zip  (displays first page of foo.zip)
 *  or
 *  java -jar DeManga.jar
 *  
 */

public final class DeManga extends ClassLoader {
	/**
	 * The one loader that every launch path uses to define the jar's classes.
	 */
	private static DeManga instance = new DeManga();
	/**
	 * The license frame, which AcceptLicenseListener disposes before relaunching.
	 */
	static JFrame frame;
	private static Color backgroundColor;
	private boolean licenseAccepted;
	private static int frameWidth = 500;
	private static int frameHeight = 400;
	private static String appName = "DeManga";
	/**
	 * Index into the accept, decline and title arrays, taken from the default locale's language.
	 */
	private static int languageIndex = 0;
	/**
	 * Assigned in main just before the license frame is built, and read by AcceptLicenseListener.
	 */
	static File installDir;

	public DeManga() {
		// The parent is the loader of this class, so under standard delegation it gets asked first
		// for any class not defined here.
		super(DeManga.class.getClassLoader());
	}

	// Launch runnable jar
	public static void main(String[] args) {
		try {
			// Determine if language is in languageIndex list, else default to English(0); only a
			// match on a code's own even offset counts, so "hr" in "thru" is no language
			int langphon="enfresitdejazhthrukoar".indexOf(new String(Locale.getDefault().getLanguage()));
			// Example: language 'ja' is found at offset 10, giving index 5, which selects 'はい'
			// from accept.
			if(langphon>=0 && langphon%2==0) languageIndex=langphon/2; else languageIndex=0;

			// Get the Jar file URI for this class as a string:
			String strProtectionDomain1 = DeManga.class.getResource("/" + DeManga.class.getName().replaceAll("\\.", "/") + ".class").toString();

			// Turn URI into a Jar file File object
			String strProtectionDomain = new String("");

			try {
				// Dropping the first 4 characters ('jar:') and the last 15 ('!/DeManga.class')
				// leaves the jar's file URL, e.g. file:/dir/DeManga.jar.
				URI URIJar = new URL(strProtectionDomain1.substring(4, strProtectionDomain1.length() - 15)).toURI();
				strProtectionDomain = new File(URIJar).getAbsolutePath();
			} 
			catch (Exception e1) {
				// ignore
			}
			File j1 = new File(strProtectionDomain);
			// Stops with status 20 when the derived jar path does not exist.
			if (!j1.exists()) {
				showError(j1.toString() + " j not found");
				System.exit(20);
			}

			// The marker sits in the jar's directory as DeManga.License.txt; when it is present,
			// the license dialog below is skipped.
			File f2 = new File(strProtectionDomain.substring(0, strProtectionDomain.lastIndexOf(File.separator) + 1) + appName + ".License.txt");

			// Handle special case of relaunch with install arg ':i'
			for (int i = 0; i < args.length; i++) {
				// ':i' must be followed by the install directory. A missing next argument throws,
				// is shown as an error, and the finally block still exits with 0.
				if (args[i].startsWith(":i")) {
					try {
						relaunchWith(new File(args[i + 1]), j1);
					} 
					catch (Exception e1) {
						showError(e1.toString());
					} 
					finally {
						System.exit(0);
					}
				}
			}

			// Handle special case of relaunch with file name arg ':u'
			for (int i = 0; i < args.length; i++) {
				// ':u' must be followed by a file name; both are passed to the jar's main, and the
				// process exits afterwards whatever happens.
				if (args[i].startsWith(":u")) {
					try {
						instance.loadJarAndRun(j1, new String[] { ":u", args[i + 1] });
					} 
					catch (Exception e1) {
						showError(e1.toString());
					} 
					finally {
						System.exit(0);
					}
				}
			}

			// One HTML pane serves both the version error and the license text; its listeners make
			// an enclosing dialog resizable and handle link hover and clicks.
			JEditorPane GNUGPL = new JEditorPane();
			GNUGPL.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
			GNUGPL.setFont(new Font("Arial", Font.BOLD, 14));
			GNUGPL.setPreferredSize(new Dimension(520, 180));
			GNUGPL.setEditable(false);
			GNUGPL.setContentType("text/html");
			GNUGPL.addHierarchyListener(new DialogResizeListener( GNUGPL));
			GNUGPL.addHyperlinkListener(new HyperlinkHandler( GNUGPL));

			String version = System.getProperty("java.version");

			// The digit after '1.' is the minor version, so '1.5.0_22' gives 5 and exits with
			// status 1; strings not starting with '1.', such as '11', pass.
			if (version.startsWith("1.")&&(Integer.parseInt(version.substring(2, 3)) < 6)) {
				GNUGPL.setText("Your Java version is " + version + ".\n please install a version 1.6 or better.");
				JOptionPane.showMessageDialog(null, new JScrollPane( GNUGPL), "ERROR", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}

			// With the marker file present, the jar runs with the original arguments and main
			// returns without showing any dialog.
			if (f2.exists()) {
				try {
					instance.loadJarAndRun(j1, args);
				} 
				catch (Exception e1) {
					@SuppressWarnings("unused")
					Object log = null;
					showError(e1.toString());
				}
				return;
			}

			// Install target is <home>/DeManga/DeManga, e.g. /home/u/DeManga/DeManga.
			installDir = new File(System.getProperty("user.home") + File.separator + appName + File.separator + appName);
			JPanel panel = new JPanel();

			// Both arrays are indexed by languageIndex, so their order must match the language
			// code string above.
			String[] accept = { "Yes", "Oui", "Sí", "Si", "Ja", "はい", "是",
					"ค่ะ", "Да", "네", "نعم" };
			String[] decline = { "No", "Non", "No", "No", "Nein", "いいえ", "否",
					"ไม่มี", "Нет", "아니오", "لا" };

			frame = new JFrame(appName);
			frame.setIconImage(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
			frame.getAccessibleContext().setAccessibleDescription("manga viewer");

			frame.setSize(frameWidth, frameHeight);
			Dimension scrsize = Toolkit.getDefaultToolkit().getScreenSize();
			// Centers the 500x400 frame; on a 1920x1080 screen the corner lands at 710,340.
			frame.setLocation(scrsize.width / 2 - frameWidth / 2, scrsize.height / 2 - frameHeight / 2);
			frame.setAlwaysOnTop(true);

			frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

			JButton acsept = new JButton(accept[languageIndex]);
			acsept.addActionListener(new AcceptLicenseListener( j1));
			JButton decl = new JButton(decline[languageIndex]);
			decl.addActionListener(new DeclineLicenseListener());
			panel.add(acsept, BorderLayout.EAST);
			panel.add(decl, BorderLayout.WEST);

			frame.getContentPane().setLayout(new BorderLayout());
			JScrollPane cp = new JScrollPane( GNUGPL);
			frame.getContentPane().add(cp, BorderLayout.CENTER);
			frame.getContentPane().add(panel, BorderLayout.SOUTH);

			// Reads the license text bundled inside the jar as UTF-8, turning each line into an
			// HTML line break.
			InputStream in = DeManga.class.getResourceAsStream("/" + appName + ".License.txt");
			BufferedReader GNUGPL_reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

			String content = "<br><br>";
			String line2;
			while ((line2 = GNUGPL_reader.readLine()) != null) {
				content += line2 + "<br>" + "\r\n";
				System.out.println(content);
			}
			GNUGPL_reader.close();

			// installDir appears in the prompt, so it must be assigned before this text is built.
			GNUGPL.setText("<html><body>Do you accept the following License?<br>(You must agree to install "
							+ appName 
							+ " in " + installDir.toString() + ")" + content 
							+ "<br> <a href=\"http://homepage.example\"><b>Home Page</b></a></body>" 
							+ "</html>");

			String[] title = { "License", "License", "Licencia", "Licenza", "Lizenz", "ライセンス", "许可证", "ลิขสิทธิ์ซอฟต์แวร์", "Лицензия", "소프트웨어 사용권", "ترخيص" };

			// English gives the title 'License - License'; other languages get only the translated
			// title.
			if (languageIndex == 0)
				frame.setTitle("License" + " - " + title[languageIndex]);
			else
				frame.setTitle(title[languageIndex]);

			// main returns with the frame shown; the Swing event thread keeps the process alive
			// until Yes, No or closing the window ends it.
			frame.setVisible(true);
			frame.repaint();

			return;
		} 
		catch (Exception e1) {
			showError(e1.toString());
		}
	}

	/**
	 * Runs the jar's main with ':i' and the given directory, then exits with 0 once that call
	 * returns, even after an error dialog.
	 */
	protected static void relaunchWith(File in, File j) {
		try {
			instance.loadJarAndRun(j, new String[] { ":i", in.toString() });
		} catch (Exception e1) {
			showError(e1.toString());
		}
		System.exit(0);
	}

	// URL file path of Java class file and jar
	static String getAppDirectory() {
		File j1;
		String strProtectionDomain1, strProtectionDomain = null;
		strProtectionDomain1 = DeManga.class.getResource("/" + DeManga.class.getName().replaceAll("\\.", "/") + ".class").toString();

		try {
			j1 = new File(new URL(strProtectionDomain1.substring(4, strProtectionDomain1.length() - 15)).toURI());
			strProtectionDomain = j1.getAbsolutePath();
		} 
		catch (Exception e1) {
			// Fallback for a class loaded from a plain directory: the file URL's path is taken,
			// and its parent is the folder holding the class.
			try {
				URI URI1 = new URL(strProtectionDomain1).toURI();
				String filename = URI1.getPath();
				File file = new File(filename);
				j1 = file.getParentFile();
				strProtectionDomain = j1.getAbsolutePath();
			} 
			catch (Exception e2) {
				// ignore
			}
		}
		// When both attempts fail, strProtectionDomain is still null, and the result is the text
		// 'null' plus the separator.
		return strProtectionDomain + File.separator;
	}

	/**
	 * Defines each class entry of the jar in this loader, then calls main of the entry whose name
	 * starts with 'Mng.'. '.class' entries are read as is, '.c' entries have each byte XORed with
	 * 252, and other entries are read and skipped. Any failure closes the jar and shows an error
	 * starting 'lo '; the result is true either way.
	 */
	private boolean loadJarAndRun(File jf, String[] args) {
		JarFile j = null;
		try {
			// Opening with verify set to true makes the jar's signatures get checked as entries
			// are read.
			j = new JarFile(jf, true);

			Manifest man = j.getManifest();

			// A jar without a manifest ends the process with status 5.
			if (man == null) {
				System.exit(5);
			}

			int i1 = 0;
			int mainIndex = 0;
			// Arrays are sized by entry count, but i1 advances only for class entries, so each
			// non-class name in en1 is overwritten by the next entry.
			Class[] cl = new Class[j.size()];

			String[] en1 = new String[j.size()];
			Enumeration en = j.entries();

			while (en.hasMoreElements()) {
				// Read all entries n class file byte array
				int i2 = 0;
				JarEntry je = (JarEntry) en.nextElement();
				en1[i1] = je.getName();

				if (en1[i1].endsWith(".class")) {
					InputStream is = j.getInputStream(je);
					// The buffer is sized from the entry's declared size; bytes are copied one at
					// a time until end of stream, and i2 ends up as the length passed to
					// defineClass.
					byte[] bytes = new byte[(int) je.getSize()];
					// Detect main class Mng.*
					if (en1[i1].startsWith("Mng.")) {
						mainIndex = i1;
					}
					int read;
					while ((read = is.read()) >= 0) {
						bytes[i2] = (byte) read;
						i2++;
					}
					is.close();
					// The class name is the entry name up to its first dot, so 'Mng.class' defines
					// Mng.
					cl[i1] = defineClass(en1[i1].substring(0, en1[i1].indexOf(".")), bytes, 0, i2, this.getClass()
							.getProtectionDomain());
					// Resolving right after defining links each class before the next entry is
					// read.
					resolveClass(cl[i1++]);
				}

				else {
					if (en1[i1].endsWith(".c")) {
						InputStream is = j.getInputStream(je);
						byte[] bytes = new byte[(int) je.getSize()];
						// Detect main class Mng.*
						if (en1[i1].startsWith("Mng.")) {
							mainIndex = i1;
						}
						int read;
						// Class bytes are stored XOR-masked
						while ((read = is.read()) >= 0) {
							bytes[i2] = (byte) (read^252);
							i2++;
						}
						is.close();
						cl[i1] = defineClass(en1[i1].substring(0, en1[i1].indexOf(".")), bytes, 0, i2, this.getClass()
								.getProtectionDomain());
						resolveClass(cl[i1++]);
					}

					else {
						InputStream is = j.getInputStream(je);
						// Reading non-class entries to the end lets the verifying JarFile check
						// them too.
						while (is.read() >= 0) {
							// ignore
						}
					}
				}
			}
			j.close();

			// mainIndex stays 0 when no entry starts with 'Mng.', and main is then looked up on
			// the first defined class; the lookup needs public main(String[]).
			Method m = cl[mainIndex].getMethod("main", new Class[] { args.getClass() });
			m.setAccessible(true);
			// The target is null because main is static; args is wrapped so it is passed as the
			// single String[] parameter.
			m.invoke(null, new Object[] { args });
		} catch (Exception e1) {
			try {
				if (j != null) j.close();
			} catch (Exception e2) {
				// ignore
			}
			// Errors thrown inside the invoked main arrive wrapped in InvocationTargetException,
			// so the message names that wrapper.
			showError("lo " + e1.toString());
		}

		return true;
	}

	@SuppressWarnings("unused")
	private static void logMessage(String message) {
		System.out.println(message);
	}

	/**
	 * Modal error box with no parent window, so it works before any frame exists.
	 */
	private static void showError(String message) {
		JOptionPane.showMessageDialog( null, message, "ERROR", JOptionPane.ERROR_MESSAGE);
	}
}
