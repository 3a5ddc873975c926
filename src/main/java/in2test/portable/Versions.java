package in2test.portable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Version of a Maven artifact, read from the pom.properties that Maven puts in its jar.
 */
public class Versions {
	private String groupId;
	private String artifactId;

	public Versions(String groupId, String artifactId) {
		this.groupId=groupId;
		this.artifactId=artifactId;
	}

	/** The artifact version, or "unknown" when not running from the jar */
	public String getVersion() {
		String resource="/META-INF/maven/"+groupId+"/"+artifactId+"/pom.properties";
		try (InputStream in=Versions.class.getResourceAsStream(resource)) {
			if (in!=null) {
				Properties props=new Properties();
				props.load(in);
				return props.getProperty("version", "unknown");
			}
		} catch (IOException e) {
			// an unreadable file is taken as absent
		}
		return "unknown";
	}

}
