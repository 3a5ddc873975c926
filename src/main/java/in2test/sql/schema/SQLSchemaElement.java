package in2test.sql.schema;

/**
 * Common part of the tables and columns of a {@link SQLSchema}: the name, the secondary (esname)
 * name and the localized alternative name.
 */
public abstract class SQLSchemaElement {

	private String name;
	private String secondaryName = "";
	private String alternativeName = "";
	private String alternativeLang = "";

	protected SQLSchemaElement(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSecondaryName(String secondaryName) {
		this.secondaryName = secondaryName;
	}

	/**
	 * Sets the name localized to the language {@code lang} ("en" or "es").
	 */
	public void setAlternativeName(String lang, String name) {
		this.alternativeLang = lang;
		this.alternativeName = name;
	}

	/**
	 * The language of the alternative name, "" if there is none.
	 */
	public String getAlternativeLang() {
		return alternativeLang;
	}

	String getAlternativeName() {
		return alternativeName;
	}

	@Override
	public String toString() {
		return name;
	}
}
