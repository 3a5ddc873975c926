package in2test.sql.query;

import java.util.ArrayList;
import java.util.List;

import in2test.sql.query.io.SQLKeyword;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

/**
 * A query block of the tree built by {@link in2test.sql.query.io.SQLParser}: the root
 * {@code <query>}, a {@code <subquery>} or a {@code <unionblock>}.
 * It works on the tree itself, so changes made to the nodes it gives are printed by {@link #getSQL()}.
 */
public class SQLQuery {

	private final XNode block;

	/**
	 * Keywords printed for the empty elements, and the words opening the other elements.
	 */
	private static final String[][] WORDS = {
		{"eq", "="}, {"ne", "<>"}, {"lt", "<"}, {"le", "<="}, {"gt", ">"}, {"ge", ">="},
		{"plus", "+"}, {"minus", "-"}, {"mult", "*"}, {"div", "/"}, {"mod", "%"}, {"concat", "||"},
		{"and", "AND"}, {"or", "OR"}, {"is", "IS"}, {"isnot", "IS NOT"}, {"in", "IN"}, {"notin", "NOT IN"},
		{"like", "LIKE"}, {"notlike", "NOT LIKE"}, {"between", "BETWEEN"}, {"notbetween", "NOT BETWEEN"},
		{"exists", "EXISTS"}, {"null", "NULL"}, {"countx", "COUNT(*)"}, {"comma", ","},
		{"union", "UNION"}, {"unionall", "UNION ALL"}, {"intersect", "INTERSECT"}, {"intersectall", "INTERSECT ALL"},
		{"except", "EXCEPT"}, {"exceptall", "EXCEPT ALL"}, {"asc", "ASC"}, {"desc", "DESC"},
		{"from", "FROM"}, {"where", "WHERE"}, {"groupby", "GROUP BY"}, {"having", "HAVING"}, {"orderby", "ORDER BY"},
		{"innerjoin", "INNER JOIN"}, {"leftjoin", "LEFT JOIN"}, {"rightjoin", "RIGHT JOIN"}, {"fulljoin", "FULL JOIN"},
		{"crossjoin", "CROSS JOIN"}, {"on", "ON"}, {"when", "WHEN"}, {"then", "THEN"}, {"else", "ELSE"}
	};

	public SQLQuery(XNode block) {
		this.block = block;
	}

	/**
	 * Returns the query blocks of the tree under {@code root}: the root first, then each subquery
	 * in document order.
	 * @param root The root of the tree.
	 * @param topLevelOnly If true, only the root (or its union blocks) is returned.
	 * @param splitUnionBlocks If true, each block of a union is returned instead of the union.
	 */
	public static List<SQLQuery> getAllQueries(XNode root, boolean topLevelOnly, boolean splitUnionBlocks) {
		List<SQLQuery> queries = new ArrayList<>();
		addQueries(root, topLevelOnly, splitUnionBlocks, queries);
		return queries;
	}

	private static void addQueries(XNode block, boolean topLevelOnly, boolean splitUnionBlocks, List<SQLQuery> queries) {
		XNode first = block.firstChild();
		if (splitUnionBlocks && first != null && first.name().equals("unionblock")) {
			for (XNode n = first; n != null; n = n.nextSibling()) {
				if (n.name().equals("unionblock")) {
					addQueries(n, topLevelOnly, true, queries);
				}
			}
			return;
		}
		queries.add(new SQLQuery(block));
		if (!topLevelOnly) {
			for (XNode sub : subqueries(block, false)) {
				addQueries(sub, false, splitUnionBlocks, queries);
			}
		}
	}

	/**
	 * Subquery elements under {@code node} in document order; nested ones only if {@code nested}.
	 */
	private static List<XNode> subqueries(XNode node, boolean nested) {
		List<XNode> result = new ArrayList<>();
		XIterator xi = node.getIterator();
		while (xi.hasNext()) {
			XNode n = xi.getNode();
			if (n.isElement() && n.name().equals("subquery")) {
				result.add(n);
				if (nested) {
					result.addAll(subqueries(n, true));
				}
			} else if (n.isElement()) {
				result.addAll(subqueries(n, nested));
			}
		}
		return result;
	}

	/**
	 * Returns the column references (text nodes) under {@code clause}, in document order, without
	 * literals, aliases and the contents of subqueries. Empty if {@code clause} is null.
	 */
	public static XNodeList getClauseColumns(XNode clause) {
		XNodeList columns = new XNodeList();
		if (clause != null) {
			addColumns(clause, columns);
		}
		return columns;
	}

	private static void addColumns(XNode node, XNodeList columns) {
		XIterator xi = node.getIterator();
		while (xi.hasNext()) {
			XNode n = xi.getNode();
			if (n.isText()) {
				char c = n.value().charAt(0);
				if (Character.isLetter(c) || c == '"' || c == '[' || c == '`' || c == '_') {
					columns.add(n);
				}
			} else if (!n.name().equals("subquery") && !n.name().equals("alias")) {
				addColumns(n, columns);
			}
		}
	}

	/**
	 * Returns the WHERE clause of this block, or null.
	 */
	public XNode getWhere() {
		XIterator xi = block.getIterator("where", "", "");
		return xi.hasNext() ? xi.getNode() : null;
	}

	/**
	 * Returns the names, as written, of the tables of the FROM clause of this block, joined
	 * tables included and derived tables excluded.
	 */
	public List<String> getAllTableNames() {
		List<String> names = new ArrayList<>();
		XIterator xf = block.getIterator("from", "", "");
		if (xf.hasNext()) {
			XIterator xi = xf.getNode().getIterator();
			while (xi.hasNext()) {
				XNode n = xi.getNode();
				if (n.isElement() && n.name().endsWith("join")) {
					n = n.firstChild();
				}
				if (n != null && n.isText()) {
					names.add(n.value());
				}
			}
		}
		return names;
	}

	/**
	 * Returns the subqueries under this block, nested ones included, in document order.
	 * @param inSelectList Include those in the SELECT list.
	 * @param inFrom Include the derived tables of the FROM clause.
	 * @param inConditions Include those in the conditions (WHERE, HAVING, ON) and other clauses.
	 */
	public XNodeList getSubqueryReferences(boolean inSelectList, boolean inFrom, boolean inConditions) {
		XNodeList result = new XNodeList();
		for (XNode sub : subqueries(block, true)) {
			String clause = XNode.getFirstParent(block, sub, "select,on,from,where,having,groupby,orderby").name();
			if (clause.equals("select") ? inSelectList : clause.equals("from") ? inFrom : inConditions) {
				result.add(sub);
			}
		}
		return result;
	}

	/**
	 * Returns the SQL text of this block, printed from the current tree.
	 */
	public String getSQL() {
		List<String> tokens = new ArrayList<>();
		printChildren(block, tokens);
		StringBuilder sb = new StringBuilder();
		for (String t : tokens) {
			// One space between tokens, none after an opening or before a closing parenthesis or a comma
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '(' && !t.equals(",") && !t.startsWith(")") && !t.equals("(+)")) {
				sb.append(' ');
			}
			sb.append(t);
		}
		return sb.toString();
	}

	private static void printChildren(XNode node, List<String> tokens) {
		XIterator xi = node.getIterator();
		while (xi.hasNext()) {
			print(xi.getNode(), tokens);
		}
	}

	private static void print(XNode n, List<String> tokens) {
		if (!n.isElement()) {
			tokens.add(n.value());
			return;
		}
		String name = n.name();
		switch (name) {
			case "query":
			case "unionblock":
			case "expr":
				printChildren(n, tokens);
				return;
			case "select":
				tokens.add("SELECT");
				if ("true".equals(n.getAttribute("distinct"))) {
					tokens.add("DISTINCT");
				}
				printChildren(n, tokens);
				return;
			case "subquery":
			case "par":
			case "list":
				printParenthesized(n, tokens);
				return;
			case "using":
				tokens.add("USING");
				printParenthesized(n, tokens);
				return;
			case "not":
				tokens.add("NOT");
				// NOT (x) keeps x together; NOT (x) and NOT EXISTS (x) need no other parentheses
				if ((n.childCount() == 1 && n.firstChild().name().equals("par")) || (n.childCount() == 2 && n.firstChild().name().equals("exists"))) {
					printChildren(n, tokens);
				} else {
					printParenthesized(n, tokens);
				}
				return;
			case "alias":
				if ("true".equals(n.getAttribute("as"))) {
					tokens.add("AS");
				}
				tokens.add(n.innerText());
				return;
			case "asterisk":
				tokens.add("".equals(n.getAttribute("table")) ? "*" : n.getAttribute("table") + ".*");
				return;
			case "outerjoin":
				printChildren(n, tokens);
				tokens.add("(+)");
				return;
			case "case":
				tokens.add("CASE");
				printChildren(n, tokens);
				tokens.add("END");
				return;
			case "cast":
				printCall(n, "CAST", "AS", "", tokens);
				return;
			case "extract":
				printCall(n, "EXTRACT", "FROM", "", tokens);
				return;
			case "function":
				printCall(n, n.getAttribute("name"), ",", ",", tokens);
				return;
		}
		for (String[] w : WORDS) {
			if (w[0].equals(name)) {
				tokens.add(w[1]);
				printChildren(n, tokens);
				return;
			}
		}
		if (SQLKeyword.key(name).is(SQLKeyword.KW_FUNCTIONS)) {
			if ("fromfor".equals(n.getAttribute("syntax"))) {
				printCall(n, name.toUpperCase(), "FROM", "FOR", tokens);
			} else {
				printCall(n, name.toUpperCase(), ",", ",", tokens);
			}
			return;
		}
		// A data type or a date part, e.g. <decimal><par>10<comma/>2</par></decimal>
		String word = name.replace('_', ' ').toUpperCase();
		if (n.hasChildNodes()) {
			tokens.add(word + "(");
			printChildren(n.firstChild(), tokens);
			tokens.add(")");
		} else {
			tokens.add(word);
		}
	}

	private static void printParenthesized(XNode n, List<String> tokens) {
		tokens.add("(");
		printChildren(n, tokens);
		tokens.add(")");
	}

	/**
	 * Prints NAME(arguments), writing the first argument separator as {@code sep1} and the
	 * following ones as {@code sep2}.
	 */
	private static void printCall(XNode n, String fname, String sep1, String sep2, List<String> tokens) {
		tokens.add(fname + "(");
		if ("true".equals(n.getAttribute("distinct"))) {
			tokens.add("DISTINCT");
		}
		int commas = 0;
		XIterator xi = n.getIterator();
		while (xi.hasNext()) {
			XNode arg = xi.getNode();
			if (arg.isElement() && arg.name().equals("comma")) {
				tokens.add(commas++ == 0 ? sep1 : sep2);
			} else {
				print(arg, tokens);
			}
		}
		tokens.add(")");
	}
}
