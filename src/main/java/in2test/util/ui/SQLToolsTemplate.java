package in2test.util.ui;

import in2test.application.common.SQLToolsConfig;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.sql.Data;
import in2test.util.xml.XNode;

import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Window of an SQL tool: the database connection, a schema group and the source editor at its
 * left (schSchemaAll), Help/About and Exit. The inputs are kept in a settings file of the user,
 * in the folder named by the system property in2test.settings.dir (default: .in2test in the
 * user's home).
 */
public class SQLToolsTemplate extends UIWindow
   {
   public static final String SETTINGS_DIR = "in2test.settings.dir";
   private static String description = "";

   public Connection cp = new Connection();
   public UIGroup schGroup = new UIGroup("Schema", new Container[0], true, null);
   public UIInput inSource = new UIInput("", new JTextArea(20, 50), -1, "", 0, null);
   public UIGroup btnSourceGroup = new UIGroup("", new Container[0], false, null);
   public UIGroup inSourceGroup = new UIGroup("Source", new Container[] { inSource, btnSourceGroup }, true, null);
   public UIGroup schSchemaAll = new UIGroup("", new Container[] { cp, schGroup, inSourceGroup }, true, this);
   protected Settings settings = new Settings();

   /**
    * The connection inputs; getData connects with them, and keeps that connection while they do
    * not change.
    */
   public static class Connection extends UIGroup
      {
      private static final long serialVersionUID = 1L;
      public UIInput inDriver = new UIInput("Driver", new JTextField(30), -1, "", 0, null);
      public UIInput inUrl = new UIInput("URL", new JTextField(30), -1, "", 0, null);
      public UIInput inUser = new UIInput("User", new JTextField(30), -1, "", 0, null);
      public UIInput inPassword = new UIInput("Password", new JPasswordField(30), -1, "", 0, null);
      public UIInput inCatalog = new UIInput("Catalog", new JTextField(30), -1, "", 0, null);
      public UIInput inSchema = new UIInput("Schema", new JTextField(30), -1, "", 0, null);
      private Data data = null;
      private String dataKey = "";

      Connection()
         {
         super("Database connection", new Container[0], true, null);
         for (UIInput input : new UIInput[] { inDriver, inUrl, inUser, inPassword, inCatalog, inSchema })
            add(input);
         }

      public Data getData()
         {
         String key = inDriver.getText() + "\n" + inUrl.getText() + "\n" + inUser.getText() + "\n" + inPassword.getText();
         if (data == null || !key.equals(dataKey))
            {
            close();
            data = new Data(inDriver.getText(), inUrl.getText(), inUser.getText(), inPassword.getText());
            dataKey = key;
            }
         return data;
         }

      void close()
         {
         try
            {
            if (data != null)
               data.getConnection().close();
            }
         catch (SQLException e)
            {
            Log.write("Connection.close", e);
            }
         data = null;
         }
      }

   /**
    * The inputs kept between runs, under their keys, and the values kept only in the error
    * settings, written when an action fails.
    */
   public static class Settings
      {
      private final Map<String, UIInput> inputs = new LinkedHashMap<>();
      private final Properties errorOnly = new Properties();

      /** Keeps the value (its xml; null removes it) for the error settings file only. */
      public void setForErrorSettings(String key, XNode value)
         {
         if (value == null)
            errorOnly.remove(key);
         else
            errorOnly.setProperty(key, value.outerXml());
         }

      void load(File file)
         {
         if (!file.exists())
            return;
         Properties values = new Properties();
         try (InputStream in = new FileInputStream(file))
            {
            values.loadFromXML(in);
            }
         catch (IOException e)
            {
            throw new In2testException("Settings.load", e);
            }
         for (Map.Entry<String, UIInput> input : inputs.entrySet())
            if (values.containsKey(input.getKey()))
               input.getValue().setText(values.getProperty(input.getKey()));
         }

      void save(File file, boolean withErrorOnly)
         {
         Properties values = new Properties();
         for (Map.Entry<String, UIInput> input : inputs.entrySet())
            values.setProperty(input.getKey(), input.getValue().getText());
         if (withErrorOnly)
            values.putAll(errorOnly);
         file.getParentFile().mkdirs();
         try (OutputStream out = new FileOutputStream(file))
            {
            values.storeToXML(out, null);
            }
         catch (IOException e)
            {
            throw new In2testException("Settings.save", e);
            }
         }
      }

   public SQLToolsTemplate()
      {
      settings.inputs.put("driver", cp.inDriver);
      settings.inputs.put("url", cp.inUrl);
      settings.inputs.put("user", cp.inUser);
      settings.inputs.put("password", cp.inPassword);
      settings.inputs.put("catalog", cp.inCatalog);
      settings.inputs.put("schema", cp.inSchema);
      settings.inputs.put("source", inSource);
      }

   /**
    * Records the application (name, version, and description for help and About) and reads the
    * arguments: none starts the window (true); -version prints the version, anything else the
    * usage, and the window is not started (false).
    */
   public static boolean configureMain(String className, String description, String[] args, String version)
      {
      SQLToolsConfig.setApplication(className, version);
      SQLToolsTemplate.description = description;
      if (args.length == 0)
         return true;
      if (args.length == 1 && "-version".equals(args[0]))
         System.out.println(className + " " + version);
      else
         System.out.println(className + " " + version + ": " + description
               + "\nArguments: none to start the window, -version to print the version, -help to print this text");
      return false;
      }

   /** A null title is the application name and version. */
   @Override
   protected void initialize(String title)
      {
      super.initialize(title == null ? SQLToolsConfig.getApplicationName() + " " + SQLToolsConfig.getVersion() : title);
      }

   @Override
   protected JMenuBar getMenuBar()
      {
      JMenuBar bar = super.getMenuBar();
      appendToMenu("Help", new String[] { "About" }, false, bar, this);
      return bar;
      }

   private File settingsFile(String kind)
      {
      String dir = System.getProperty(SETTINGS_DIR, new File(System.getProperty("user.home"), ".in2test").getPath());
      return new File(dir, getClass().getSimpleName() + "." + kind + ".xml");
      }

   @Override
   protected void loadSettings()
      {
      settings.load(settingsFile("settings"));
      }

   @Override
   protected void saveSettings()
      {
      settings.save(settingsFile("settings"), false);
      }

   /** Writes the settings and the error-only values to the error settings file. */
   @Override
   protected void saveErrorSettings()
      {
      settings.save(settingsFile("error"), true);
      }

   /**
    * "About" shows the application and its credits; "Exit" also closes the connection.
    */
   @Override
   public void executeActions(String action) throws Throwable
      {
      if ("About".equals(action))
         JOptionPane.showMessageDialog(frame, SQLToolsConfig.getApplicationName() + " " + SQLToolsConfig.getVersion() + "\n"
               + description + "\n\n" + SQLToolsConfig.getCredits(), "About", JOptionPane.INFORMATION_MESSAGE);
      else
         {
         if ("Exit".equals(action))
            cp.close();
         super.executeActions(action);
         }
      }
   }
