package in2test.sql.query.io;

import in2test.util.xml.XNode;

/**
 * Aliases of the SQL parse tree: an alias is an {@code <alias>} element placed right after the
 * node it names.
 */
public class SQLAlias {

	private SQLAlias() {
	}

	/**
	 * Returns the alias (without AS) given to {@code node}, or "" if it has none.
	 */
	public static String getAlias(XNode node) {
		XNode next = (node == null) ? null : node.nextSibling();
		if (next != null && next.isElement() && next.name().equals("alias")) {
			return next.innerText().trim();
		}
		return "";
	}
}
