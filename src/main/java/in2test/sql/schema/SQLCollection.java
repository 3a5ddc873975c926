package in2test.sql.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import in2test.util.In2testException;
import in2test.util.schema.SchemaWriter;

/**
 * An ordered list of tables or columns, held by reference.
 */
public class SQLCollection {

	private final List<SQLSchemaElement> items = new ArrayList<>();

	public int count() {
		return items.size();
	}

	public SQLSchemaElement getItem(int i) {
		return items.get(i);
	}

	public void add(SQLSchemaElement e) {
		items.add(e);
	}

	/**
	 * Returns the first column named {@code col} (ignoring case) of the tables of the list, or
	 * the first column item with that name, or null.
	 * @param uniqueResolution If true, a column found in more than one table is an error.
	 */
	public SQLColumn findColumnByName(String col, boolean uniqueResolution) {
		SQLColumn found = null;
		int tables = 0;
		for (SQLSchemaElement e : items) {
			SQLColumn c = null;
			if (e instanceof SQLTable) {
				c = ((SQLTable) e).findColumn(col);
				if (c != null) {
					tables++;
				}
			} else if (e.name().equalsIgnoreCase(col)) {
				c = (SQLColumn) e;
			}
			if (found == null) {
				found = c;
			}
		}
		if (uniqueResolution && tables > 1) {
			throw new In2testException("SQLCollection.findColumnByName", "Ambiguous column name: " + col + " is in more than one table of " + fullNames());
		}
		return found;
	}

	/**
	 * Returns the column {@code col} of the first table of the list named {@code table}
	 * (ignoring case), or null.
	 */
	public SQLColumn findColumnByName(String table, String col) {
		for (SQLSchemaElement e : items) {
			if (e instanceof SQLTable && e.name().equalsIgnoreCase(table)) {
				return ((SQLTable) e).findColumn(col);
			}
		}
		return null;
	}

	/**
	 * The names of the items, each aliased table followed by its alias, e.g. "orders o, lines".
	 */
	public String fullNames() {
		StringBuilder sb = new StringBuilder();
		for (SQLSchemaElement e : items) {
			sb.append(sb.length() == 0 ? "" : ", ");
			if (e instanceof SQLTable && ((SQLTable) e).getAliasOf().length() > 0) {
				sb.append(((SQLTable) e).getAliasOf()).append(' ');
			}
			sb.append(e.name());
		}
		return sb.toString();
	}

	/**
	 * Writes the schema tables of the list (not the derived or pseudo ones, and each aliased
	 * table once under its schema name) to {@code sw}.
	 */
	public void write(SchemaWriter sw) {
		Set<String> written = new HashSet<>();
		for (SQLSchemaElement e : items) {
			if (!(e instanceof SQLTable)) {
				continue;
			}
			SQLTable t = (SQLTable) e;
			String name = t.getAliasOf().length() > 0 ? t.getAliasOf() : t.name();
			if (t.getTableType() == SQLTable.SQLTableType.T_DERIVED || t.getTableType() == SQLTable.SQLTableType.T_PSEUDO
					|| !written.add(name.toLowerCase())) {
				continue;
			}
			sw.beginWriteTable(name, t.getTableType() == SQLTable.SQLTableType.T_VIEW);
			for (SQLColumn c : t.getColumns()) {
				String en = "en".equals(c.getAlternativeLang()) ? c.getAlternativeName() : "";
				sw.writeColumn(c.name(), en, c.getDDLType(), c.getDDLType(), "", c.getPrecision(), c.getScale(), c.isKey(), c.isNotNull(),
						c.getFk(), "", c.getCheckIn(), c.getCheckInEnglish(), c.getCheckMin(), c.getCheckMax(), "");
			}
			for (String[] check : t.getCheckConstraints()) {
				sw.writeCheckConstraint(check[0], "", check[1]);
			}
			sw.endWriteTable();
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (SQLSchemaElement e : items) {
			sb.append(e.toString()).append('\n');
		}
		return sb.toString();
	}
}
