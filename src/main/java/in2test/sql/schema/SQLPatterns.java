package in2test.sql.schema;

import in2test.sql.query.io.SQLAlias;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

/**
 * Patterns of the SQL parse tree used to find the elements of a query in a {@link SQLSchema}.
 */
public class SQLPatterns {

	private SQLPatterns() {
	}

	/**
	 * Returns the arguments of a function-like element: its children without the commas.
	 */
	public static XNodeList getFunctionParameters(XNode fn) {
		XNodeList params = new XNodeList();
		if (fn != null) {
			XIterator xi = fn.getIterator();
			while (xi.hasNext()) {
				if (!(xi.getNode().isElement() && xi.getNode().name().equals("comma"))) {
					params.add(xi.getNode());
				}
			}
		}
		return params;
	}

	/**
	 * Returns the tables of the FROM clause of the query block {@code block}: named tables are
	 * got from the schema, derived tables are loaded into it from their select lists.
	 * @param clause "from".
	 */
	public static SQLCollection elementList(SQLSchema schema, XNode block, String clause) {
		SQLCollection tables = new SQLCollection();
		XNode from = getClause(block, clause);
		if (from == null) {
			return tables;
		}
		XIterator xi = from.getIterator();
		while (xi.hasNext()) {
			XNode item = xi.getNode();
			if (item.isElement() && item.name().endsWith("join")) {
				item = item.firstChild();
			} else if (item.isElement() && !item.name().equals("subquery")) {
				continue;
			}
			if (item.isElement()) {
				SQLCollection subTables = elementList(schema, item, "from");
				tables.add(schema.load(SQLAlias.getAlias(item), elementList(schema, item, "select", subTables)));
			} else {
				tables.add(schema.getTable(item));
			}
		}
		return tables;
	}

	/**
	 * Returns a column for each item of the clause (the select list) of the query block
	 * {@code block}, found in {@code tables}; an asterisk gives the columns of the tables.
	 */
	public static SQLCollection elementList(SQLSchema schema, XNode block, String clause, SQLCollection tables) {
		SQLCollection columns = new SQLCollection();
		XNode items = getClause(block, clause);
		if (items == null) {
			return columns;
		}
		XIterator xi = items.getIterator();
		while (xi.hasNext()) {
			XNode item = xi.getNode();
			if (item.isElement() && item.name().matches("comma|alias|asc|desc")) {
				continue;
			}
			if (item.isElement() && item.name().equals("asterisk")) {
				String table = item.getAttribute("table");
				for (int i = 0; i < tables.count(); i++) {
					if (table.length() == 0 || tables.getItem(i).name().equalsIgnoreCase(table)) {
						for (SQLColumn c : ((SQLTable) tables.getItem(i)).getColumns()) {
							columns.add(c);
						}
					}
				}
			} else {
				columns.add(schema.getColumn(item, tables));
			}
		}
		return columns;
	}

	/**
	 * The clause element of a block; for a union, that of its first block.
	 */
	private static XNode getClause(XNode block, String clause) {
		XNode first = block.firstChild();
		if (first != null && first.name().equals("unionblock")) {
			block = first;
		}
		XIterator xi = block.getIterator(clause, "", "");
		return xi.hasNext() ? xi.getNode() : null;
	}
}
