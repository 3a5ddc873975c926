package in2test.application.druidatest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import in2test.application.common.In2testConfig;
import in2test.application.common.SQLToolsConfig;
import in2test.util.sql.Data;
import in2test.util.sql.TestDb;
import in2test.util.ui.SQLToolsTemplate;
import in2test.util.ui.XJTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import sqlservices.SqlServicesStandIn;

/**
 * The window, built as main builds it (run under Xvfb), on the README example
 * (examples/), with the rules service's stand-in and the settings in a temporary folder. Actions
 * are clicks on its buttons and menu items; dialogs are answered and their messages returned.
 */
public class DruidaTestTest
{
	private static final File SPEC=new File("examples/orders_form.idm");
	private static HttpServer services;
	private static Data db;
	private static String url;
	private static File tmp;
	private DruidaTest w;

	@BeforeClass
	public static void setUpClass() throws Exception
	{
		tmp=Files.createTempDirectory("druidatest").toFile();
		System.setProperty(SQLToolsTemplate.SETTINGS_DIR, tmp.getPath());
		services=SqlServicesStandIn.start(0);
		In2testConfig.setServiceURL("sqlfpc", "http://127.0.0.1:"+services.getAddress().getPort()+"/sqlfpc");
		db=TestDb.openExample("i8win");
		String base=System.getProperty("test.db.url", "jdbc:mariadb://localhost:3306/druidatest");
		url=base.substring(0, base.lastIndexOf('/')+1)+db.getConnection().getCatalog();
	}

	@AfterClass
	public static void tearDownClass() throws Exception
	{
		services.stop(0);
		TestDb.close(db);
		tmp.delete();
	}

	@After
	public void tearDown() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			for (Window x : Window.getWindows())
				x.dispose();
		});
		for (File f : tmp.listFiles())
			f.delete();
	}

	/** Builds the window as main does */
	private void start() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> w=new DruidaTest(SQLToolsConfig.isProductionEnvironment()));
	}

	/** Connects to the example database, compiles the example and puts two test cases in its UI tables */
	private void compile() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			w.cp.inUrl.setText(url);
			w.cp.inUser.setText(System.getProperty("test.db.user", "druidatest"));
			w.cp.inPassword.setText(System.getProperty("test.db.password", "druidatest"));
		});
		click("Load IDM Specification from File", SPEC);
		assertEquals(new ArrayList<String>(), click(w.btnCompile.action(), null));
		db.execute("insert into UI_TESTCASE values (1, 'orders_form'), (2, 'orders_form')");
		db.execute("insert into ui_customer values (1, 1, 'Ann'), (2, 2, 'Bob')");
	}

	/**
	 * Runs the action on the event thread as a user's, answering its dialogs: a file dialog gets
	 * the file (cancelled when null), a message dialog is closed and its message returned.
	 */
	private List<String> act(Runnable action, File file) throws Exception
	{
		List<String> messages=new ArrayList<String>();
		AtomicBoolean done=new AtomicBoolean(false);
		SwingUtilities.invokeLater(() -> {
			try {
				action.run();
			} finally {
				done.set(true);
			}
		});
		for (long end=System.currentTimeMillis()+300000; !done.get(); Thread.sleep(50))
		{
			assertTrue("the action did not end", System.currentTimeMillis()<end);
			SwingUtilities.invokeAndWait(() -> {
				for (Window d : Window.getWindows())
					if (d instanceof JDialog && d.isShowing())
					{
						JFileChooser chooser=(JFileChooser)find((JDialog)d, c -> c instanceof JFileChooser);
						if (chooser==null) {
							messages.add(String.valueOf(((JOptionPane)find((JDialog)d, c -> c instanceof JOptionPane)).getMessage()));
							d.dispose();
						} else if (file==null)
							chooser.cancelSelection();
						else {
							chooser.setSelectedFile(file);
							chooser.approveSelection();
						}
					}
			});
		}
		return messages;
	}

	/** Clicks the button or menu item with that text */
	private List<String> click(String text, File file) throws Exception
	{
		return act(() -> {
			Predicate<Component> named=c -> c instanceof AbstractButton && text.equals(((AbstractButton)c).getText());
			AbstractButton button=(AbstractButton)find(frame().getContentPane(), named);
			for (int i=0; button==null; i++)
				button=(AbstractButton)find(frame().getJMenuBar().getMenu(i).getPopupMenu(), named);
			button.doClick();
		}, file);
	}

	/** Selects the row as the user does */
	private List<String> select(XJTable table, int row) throws Exception
	{
		return act(() -> table.setRowSelectionInterval(row, row), null);
	}

	private static Component find(Container parent, Predicate<Component> p)
	{
		for (Component c : parent.getComponents())
		{
			Component found=p.test(c) ? c : c instanceof Container ? find((Container)c, p) : null;
			if (found!=null)
				return found;
		}
		return null;
	}

	private static JFrame frame()
	{
		for (Window x : Window.getWindows())
			if (x instanceof JFrame && x.isDisplayable())
				return (JFrame)x;
		return null;
	}

	private static String read(File f) throws Exception
	{
		return Files.readString(f.toPath());
	}

	// Help and version print and start nothing; the window starts with its menus and layout
	@Test
	public void testStart() throws Exception
	{
		PrintStream out=System.out;
		ByteArrayOutputStream printed=new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			DruidaTest.main(new String[]{"-version"});
			DruidaTest.main(new String[]{"-help"});
		} finally {
			System.setOut(out);
		}
		String version=SQLToolsConfig.getVersion();
		assertTrue(printed.toString(), printed.toString().startsWith("DruidaTest "+version+"\nDruidaTest "+version+": testing Database"));
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(null, frame());
		start();
		JFrame f=frame();
		assertEquals("DruidaTest "+version, f.getTitle());
		assertEquals("File", f.getJMenuBar().getMenu(0).getText());
		assertEquals("Help", f.getJMenuBar().getMenu(1).getText());
		assertTrue(w.inIdmRulesTable.isShowing() && w.inSource.isShowing() && w.btnResetRule.isShowing() && w.cp.isShowing());
		assertFalse(w.schGroup.isShowing());
	}

	// The specification is loaded from a file and saved to another; a cancelled dialog does nothing
	@Test
	public void testLoadAndSaveSpecification() throws Exception
	{
		start();
		click("Load IDM Specification from File", SPEC);
		assertEquals(read(SPEC), w.inSource.getText());
		File saved=new File(tmp, "saved.idm");
		click("Save IDM Specification to File", saved);
		assertEquals(read(SPEC), read(saved));
		click("Load IDM Specification from File", null);
		assertEquals(read(SPEC), w.inSource.getText());
	}

	// Compiling fills the rules table, with a totals row; a wrong specification shows its
	// error, an empty one is only told missing; loading a specification clears the rules
	@Test
	public void testCompile() throws Exception
	{
		start();
		compile();
		XJTable t=w.inIdmRulesTable;
		assertEquals("1 2 3 Total 0 0 ", t.getStringAt(0, "id")+" "+t.getStringAt(1, "id")+" "+t.getStringAt(2, "id")+" "+t.getStringAt(3, "id")
				+" "+t.getStringAt(3, "count")+" "+t.getStringAt(3, "dead")+" "+t.getStringAt(3, "% Cov."));
		assertTrue(w.inIdmRuleText.getText().startsWith("------ IDM Rule #1:\n-- R1"));
		SwingUtilities.invokeAndWait(() -> w.inSource.setText("x"));
		assertEquals(Arrays.asList("IDM Compilation Error. See details at the IDM Rules text area"), click(w.btnCompile.action(), null));
		assertTrue(w.inIdmRuleText.getText().startsWith("IDM compilation Error.\n"));
		SwingUtilities.invokeAndWait(() -> w.inSource.setText(""));
		assertEquals(Arrays.asList("IDM Specification missing"), click(w.btnCompile.action(), null));
		click("Load IDM Specification from File", SPEC);
		assertEquals(0, t.getRowCount()+w.inFpcRulesTable.getRowCount());
	}

	// Selecting an IDM rule shows it and its FPC rules; selecting an FPC rule shows whether it
	// is covered, uncovered or in error, with its SQL
	@Test
	public void testBrowse() throws Exception
	{
		start();
		compile();
		select(w.inIdmRulesTable, 1);
		assertTrue(w.inIdmRuleText.getText().startsWith("------ IDM Rule #2:\n-- R2"));
		XJTable fpc=w.inFpcRulesTable;
		assertEquals(6, fpc.getRowCount());
		click(w.btnEvaluateRule.action(), null);
		select(fpc, 5);
		assertEquals("------ Fpc Rule #9: covered\n(B=) count(*) = 1\n\n------ SQL Executed:\n"+fpc.getStringAt(5, "sql")+"\n", w.inFpcRuleText.getText());
		select(fpc, 0);
		assertTrue(w.inFpcRuleText.getText().startsWith("------ Fpc Rule #1: UNCOVERED\n"));
		// a rule whose SQL fails on the database
		db.execute("alter table customers rename column credit_limit to cl");
		select(w.inIdmRulesTable, 0);
		click(w.btnEvaluateRule.action(), null);
		db.execute("alter table customers rename column cl to credit_limit");
		select(fpc, 2);
		assertTrue(w.inFpcRuleText.getText().startsWith("------ Fpc Rule #5: ERROR\n"));
	}

	private List<String> statusTexts() throws Exception
	{
		List<String> texts=new ArrayList<String>();
		JLabel status=(JLabel)((BorderLayout)frame().getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);
		status.addPropertyChangeListener("text", e -> texts.add(String.valueOf(e.getNewValue())));
		return texts;
	}

	private String totals()
	{
		XJTable t=w.inIdmRulesTable;
		String s="";
		for (int row=0; row<t.getRowCount(); row++)
			s+=t.getStringAt(row, "count")+"/"+t.getStringAt(row, "dead")+"/"+t.getStringAt(row, "% Cov.")+" ";
		return s.trim();
	}

	// Running all rules, then the selected one, shows each FPC rule in the status bar while it
	// runs and fills the coverage of the rules
	@Test
	public void testRun() throws Exception
	{
		start();
		compile();
		List<String> status=statusTexts();
		click(w.btnEvaluateAll.action(), null);
		assertEquals("IDM Rule 1 - Run FPC: L 1", status.get(0));
		assertEquals("IDM Rule 3 - Run FPC: F 18", status.get(status.size()-1));
		// count / covered / % coverage of the three rules and their totals
		assertEquals("6/1/17 6/2/33 11/4/36 23/7/30", totals());
		status.clear();
		select(w.inIdmRulesTable, 2);
		click(w.btnEvaluateRule.action(), null);
		assertEquals("Run FPC: L 1", status.get(0));
		assertEquals(2, w.inIdmRulesTable.getSelectedRow());
	}

	// Resetting the selected rule, then all, clears their coverage
	@Test
	public void testReset() throws Exception
	{
		start();
		compile();
		click(w.btnEvaluateAll.action(), null);
		select(w.inIdmRulesTable, 1);
		click(w.btnResetRule.action(), null);
		assertEquals("6/1/17 6/0/0 11/4/36 23/5/22", totals());
		click(w.btnResetAll.action(), null);
		assertEquals("6/0/0 6/0/0 11/0/0 23/0/0", totals());
	}

	// The compiled model is saved to xml and loaded back, and then runs and resets; with no
	// model there is nothing to save
	@Test
	public void testSaveAndLoadModel() throws Exception
	{
		start();
		File xml=new File(tmp, "model.xml");
		assertEquals(Arrays.asList("Nothing to save"), click("Save compiled IDM to Xml File", xml));
		compile();
		click(w.btnEvaluateAll.action(), null);
		String run=totals();
		click("Save compiled IDM to Xml File", xml);
		click(w.btnResetAll.action(), null);
		click("Load compiled IDM from Xml File", xml);
		assertEquals("", w.inSource.getText());
		assertEquals(run, totals());
		click(w.btnResetAll.action(), null);
		assertEquals("6/0/0 6/0/0 11/0/0 23/0/0", totals());
		click(w.btnEvaluateAll.action(), null);
		assertEquals(run, totals());
	}

	// Exit and closing the window save the settings, restored at the next start; About shows
	// the credits; a failed action is shown and saves the error settings
	@Test
	public void testSettings() throws Exception
	{
		start();
		SwingUtilities.invokeAndWait(() -> {
			w.cp.inUrl.setText(url);
			w.inSource.setText("spec");
		});
		click("Exit", null);
		assertEquals(null, frame());
		start();
		assertEquals(url+" spec", w.cp.inUrl.getText()+" "+w.inSource.getText());
		SwingUtilities.invokeAndWait(() -> {
			w.cp.inUrl.setText("jdbc:x");
			frame().dispatchEvent(new WindowEvent(frame(), WindowEvent.WINDOW_CLOSING));
		});
		assertEquals(null, frame());
		start();
		assertEquals("jdbc:x", w.cp.inUrl.getText());
		assertTrue(click("About", null).get(0).endsWith("\n\nExample University, 2012\nAlex Doe, Sam Roe, Kim Poe\nPartially supported by the Department of Science and Education (Spain) and ERDF Funds; contract: TIN2010-20057-C03-01, project Test4DBS"));
		// with nothing compiled there is no rule to run or reset
		assertEquals(Arrays.asList("Error: Can't find any Fpc rule"), click(w.btnResetRule.action(), null));
		assertEquals(Arrays.asList("Error: Can't find any Fpc rule"), click(w.btnEvaluateRule.action(), null));
		assertEquals(1, click("Load compiled IDM from Xml File", SPEC).size());
		assertTrue(read(new File(tmp, "DruidaTest.error.xml")).contains("jdbc:x"));
	}
}
