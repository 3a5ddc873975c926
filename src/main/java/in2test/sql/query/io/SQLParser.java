package in2test.sql.query.io;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import in2test.util.In2testException;
import in2test.util.xml.XNode;

/**
 * Parses a SELECT statement into an xml tree.
 * <p>The root is {@code <query>}; a query block (the root, a {@code <subquery>} or a
 * {@code <unionblock>}) holds the clauses {@code select, from, where, groupby, having, orderby}
 * that are present, in this order. Keywords, operators and separators are elements; table and
 * column names, literals and alias names are text nodes. Operators are empty elements placed
 * between their operands, e.g. {@code COUNT(*) >= 2} gives {@code <countx/><ge/>2};
 * only parentheses ({@code <par>}) group. Items of a comma list are separated by
 * {@code <comma/>}, and an item of several nodes is wrapped in {@code <expr>}. An alias is an
 * {@code <alias>} element right after the aliased item, and joins are elements of the
 * {@code <from>} clause, e.g. {@code <leftjoin>lines<alias>l</alias><on>...</on></leftjoin>}.
 */
public class SQLParser {

	private static final int ID = 0;
	private static final int NUM = 1;
	private static final int STR = 2;
	private static final int SYM = 3;
	private static final int END = 4;

	private static final String[][] BINARY_OPS = {
		{"=", "eq"}, {"<>", "ne"}, {"!=", "ne"}, {"<", "lt"}, {"<=", "le"}, {">", "gt"}, {">=", "ge"},
		{"+", "plus"}, {"-", "minus"}, {"*", "mult"}, {"/", "div"}, {"%", "mod"}, {"||", "concat"},
		{"AND", "and"}, {"OR", "or"}
	};

	private final String sql;
	private final List<int[]> toks = new ArrayList<>();
	private int pos = 0;
	private final Document doc;
	private final XNode xml;

	/**
	 * Parses the statement {@code sql}.
	 * @throws In2testException On a syntax error.
	 */
	public SQLParser(String sql) {
		this.sql = sql == null ? "" : sql;
		tokenize();
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new In2testException("SQLParser", e);
		}
		Element root = doc.createElement("query");
		doc.appendChild(root);
		parseQuery(root);
		accept(";");
		if (kind() != END) {
			error("end of statement");
		}
		xml = new XNode(root);
	}

	/**
	 * Returns the root element {@code <query>} of the tree.
	 */
	public XNode getXML() {
		return xml;
	}

	// Tokens: each is {kind, start, end} in sql.

	private void tokenize() {
		int i = 0;
		int n = sql.length();
		while (i < n) {
			char c = sql.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			int kind;
			if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
				kind = NUM;
				while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
					i++;
				}
				if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
					int j = i + 1;
					if (j < n && (sql.charAt(j) == '+' || sql.charAt(j) == '-')) {
						j++;
					}
					if (j < n && Character.isDigit(sql.charAt(j))) {
						i = j;
						while (i < n && Character.isDigit(sql.charAt(i))) {
							i++;
						}
					}
				}
			} else if (c == '\'') {
				kind = STR;
				i++;
				while (i < n && !(sql.charAt(i) == '\'' && (i + 1 >= n || sql.charAt(i + 1) != '\''))) {
					i += (sql.charAt(i) == '\'') ? 2 : 1;
				}
				if (i >= n) {
					throw new In2testException("SQLParser", "Unterminated string at position " + start);
				}
				i++;
			} else if (isPartStart(c)) {
				kind = ID;
				i = namePart(i);
				while (i + 1 < n && sql.charAt(i) == '.' && (isPartStart(sql.charAt(i + 1)) || sql.charAt(i + 1) == '*')) {
					i = (sql.charAt(i + 1) == '*') ? i + 2 : namePart(i + 1);
				}
			} else {
				kind = SYM;
				String two = sql.substring(i, Math.min(n, i + 2));
				i += (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("||")) ? 2 : 1;
			}
			toks.add(new int[] {kind, start, i});
		}
		toks.add(new int[] {END, n, n});
	}

	private static boolean isPartStart(char c) {
		return Character.isLetter(c) || c == '_' || c == '$' || c == '#' || c == '@' || c == '"' || c == '[' || c == '`';
	}

	/**
	 * End of the name part (a word or a quoted identifier) starting at i.
	 */
	private int namePart(int i) {
		char c = sql.charAt(i);
		if (c == '"' || c == '[' || c == '`') {
			int close = sql.indexOf(c == '[' ? ']' : c, i + 1);
			if (close < 0) {
				throw new In2testException("SQLParser", "Unterminated identifier at position " + i);
			}
			return close + 1;
		}
		while (i < sql.length() && (Character.isLetterOrDigit(sql.charAt(i)) || "_$#@".indexOf(sql.charAt(i)) >= 0)) {
			i++;
		}
		return i;
	}

	private int kind() {
		return toks.get(pos)[0];
	}

	private String text(int p) {
		int[] t = toks.get(Math.min(p, toks.size() - 1));
		return sql.substring(t[1], t[2]);
	}

	private String text() {
		return text(pos);
	}

	private boolean isKw(int p, String kw) {
		return p < toks.size() && toks.get(p)[0] == ID && text(p).equalsIgnoreCase(kw);
	}

	private boolean isKw(String kw) {
		return isKw(pos, kw);
	}

	private boolean isSym(int p, String s) {
		return p < toks.size() && toks.get(p)[0] == SYM && text(p).equals(s);
	}

	private boolean acceptKw(String kw) {
		if (isKw(kw)) {
			pos++;
			return true;
		}
		return false;
	}

	private boolean accept(String sym) {
		if (isSym(pos, sym)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expectKw(String kw) {
		if (!acceptKw(kw)) {
			error(kw);
		}
	}

	private void expect(String sym) {
		if (!accept(sym)) {
			error(sym);
		}
	}

	private void error(String expected) {
		String found = kind() == END ? "end of statement" : "'" + text() + "'";
		throw new In2testException("SQLParser", "Syntax error at position " + toks.get(pos)[1] + ": expected " + expected + " but found " + found);
	}

	private boolean isReserved(int p) {
		return toks.get(p)[0] == ID && SQLKeyword.key(text(p)).is(SQLKeyword.RESERVED);
	}

	// Tree building

	private Element add(Node parent, String tag) {
		Element e = doc.createElement(tag);
		parent.appendChild(e);
		return e;
	}

	private void addText(Node parent, String text) {
		parent.appendChild(doc.createTextNode(text));
	}

	/**
	 * Appends an item parsed into {@code holder}: its only node, or the holder renamed expr.
	 */
	private void addItem(Node parent, Element holder) {
		if (holder.getChildNodes().getLength() == 1) {
			parent.appendChild(holder.getFirstChild());
		} else {
			parent.appendChild(holder);
		}
	}

	// Statements and clauses

	/**
	 * A query block, a union of blocks, and the final ORDER BY.
	 */
	private void parseQuery(Element block) {
		Element first = doc.createElement("unionblock");
		parseBlock(first);
		if (!isUnion()) {
			while (first.getFirstChild() != null) {
				block.appendChild(first.getFirstChild());
			}
		} else {
			block.appendChild(first);
			while (isUnion()) {
				String op = text().toLowerCase();
				pos++;
				if (acceptKw("ALL")) {
					op = op + "all";
				}
				add(block, op);
				parseBlock(add(block, "unionblock"));
			}
		}
		if (acceptKw("ORDER")) {
			expectKw("BY");
			parseItems(add(block, "orderby"), false, true);
		}
	}

	private boolean isUnion() {
		return isKw("UNION") || isKw("INTERSECT") || isKw("EXCEPT");
	}

	private void parseBlock(Element block) {
		expectKw("SELECT");
		Element select = add(block, "select");
		if (acceptKw("DISTINCT")) {
			select.setAttribute("distinct", "true");
		} else {
			acceptKw("ALL");
		}
		parseItems(select, true, false);
		if (acceptKw("FROM")) {
			parseFrom(add(block, "from"));
		}
		if (acceptKw("WHERE")) {
			parseExpr(add(block, "where"));
		}
		if (acceptKw("GROUP")) {
			expectKw("BY");
			parseItems(add(block, "groupby"), false, false);
		}
		if (acceptKw("HAVING")) {
			parseExpr(add(block, "having"));
		}
	}

	/**
	 * Comma separated items, each optionally followed by an alias or by ASC/DESC.
	 */
	private void parseItems(Element clause, boolean aliases, boolean order) {
		do {
			if (clause.hasChildNodes()) {
				add(clause, "comma");
			}
			parseItem(clause);
			if (aliases) {
				parseAlias(clause);
			}
			if (order && (isKw("ASC") || isKw("DESC"))) {
				add(clause, text().toLowerCase());
				pos++;
			}
		} while (accept(","));
	}

	private void parseItem(Element parent) {
		Element holder = doc.createElement("expr");
		parseExpr(holder);
		addItem(parent, holder);
	}

	private void parseAlias(Element parent) {
		boolean as = acceptKw("AS");
		if (kind() == ID && !isReserved(pos)) {
			Element alias = add(parent, "alias");
			if (as) {
				alias.setAttribute("as", "true");
			}
			addText(alias, text());
			pos++;
		} else if (as) {
			error("alias");
		}
	}

	private void parseFrom(Element from) {
		parseTableItem(from);
		while (true) {
			String join = null;
			if (accept(",")) {
				add(from, "comma");
				parseTableItem(from);
				continue;
			} else if (isKw("JOIN") || isKw("INNER")) {
				join = "innerjoin";
			} else if (isKw("LEFT") || isKw("RIGHT") || isKw("FULL") || isKw("CROSS")) {
				join = text().toLowerCase() + "join";
			} else {
				return;
			}
			if (!isKw("JOIN")) {
				pos++;
				acceptKw("OUTER");
			}
			expectKw("JOIN");
			Element j = add(from, join);
			parseTableItem(j);
			if (acceptKw("ON")) {
				parseExpr(add(j, "on"));
			} else if (acceptKw("USING")) {
				Element using = add(j, "using");
				expect("(");
				parseItems(using, false, false);
				expect(")");
			}
		}
	}

	private void parseTableItem(Element parent) {
		if (accept("(")) {
			parseSubquery(parent);
		} else if (kind() == ID && !isReserved(pos)) {
			addText(parent, text());
			pos++;
		} else {
			error("table");
		}
		parseAlias(parent);
	}

	/**
	 * A subquery whose opening parenthesis has been read.
	 */
	private void parseSubquery(Element parent) {
		if (!isKw("SELECT")) {
			error("SELECT");
		}
		parseQuery(add(parent, "subquery"));
		expect(")");
	}

	// Expressions and conditions, flat

	private void parseExpr(Element parent) {
		parseSequence(parent, false);
	}

	/**
	 * Predicates joined by binary operators; with {@code single} it stops before AND and OR.
	 */
	private void parseSequence(Element parent, boolean single) {
		while (true) {
			parsePredicate(parent);
			String op = binaryOp();
			if (op == null || (single && (op.equals("and") || op.equals("or")))) {
				return;
			}
			pos++;
			add(parent, op);
		}
	}

	private String binaryOp() {
		for (String[] op : BINARY_OPS) {
			if ((kind() == SYM && text().equals(op[0])) || isKw(op[0])) {
				return op[1];
			}
		}
		return null;
	}

	/**
	 * An operand followed by IS [NOT], [NOT] IN, [NOT] BETWEEN or [NOT] LIKE and their operands.
	 */
	private void parsePredicate(Element parent) {
		parseOperand(parent);
		while (true) {
			boolean not = isKw("NOT") && (isKw(pos + 1, "IN") || isKw(pos + 1, "BETWEEN") || isKw(pos + 1, "LIKE"));
			if (not) {
				pos++;
			}
			String prefix = not ? "not" : "";
			if (acceptKw("IS")) {
				add(parent, acceptKw("NOT") ? "isnot" : "is");
				parseOperand(parent);
			} else if (acceptKw("IN")) {
				add(parent, prefix + "in");
				expect("(");
				if (isKw("SELECT")) {
					parseSubquery(parent);
				} else {
					Element list = add(parent, "list");
					parseItems(list, false, false);
					expect(")");
				}
			} else if (acceptKw("BETWEEN")) {
				add(parent, prefix + "between");
				parseArithmetic(parent);
				expectKw("AND");
				add(parent, "and");
				parseArithmetic(parent);
			} else if (acceptKw("LIKE")) {
				add(parent, prefix + "like");
				parseArithmetic(parent);
			} else {
				return;
			}
		}
	}

	private void parseArithmetic(Element parent) {
		parseOperand(parent);
		String op = binaryOp();
		while (op != null && SQLKeyword.key(op).is("plus,minus,mult,div,mod,concat")) {
			pos++;
			add(parent, op);
			parseOperand(parent);
			op = binaryOp();
		}
	}

	private void parseOperand(Element parent) {
		int k = kind();
		if (accept("(")) {
			if (isKw("SELECT")) {
				parseSubquery(parent);
			} else {
				parseExpr(add(parent, "par"));
				expect(")");
			}
		} else if (k == NUM || k == STR) {
			addText(parent, text());
			pos++;
		} else if (isSym(pos, "-") || isSym(pos, "+")) {
			if (toks.get(pos + 1)[0] == NUM) {
				addText(parent, text() + text(pos + 1));
				pos += 2;
			} else {
				add(parent, text().equals("-") ? "minus" : "plus");
				pos++;
				parseOperand(parent);
			}
		} else if (accept("*")) {
			add(parent, "asterisk");
		} else if (acceptKw("NULL")) {
			add(parent, "null");
		} else if (acceptKw("NOT")) {
			Element not = add(parent, "not");
			parseSequence(not, true);
			// NOT (x) is kept as the negated content, printed back as NOT (x)
			Node only = not.getFirstChild();
			if (only.getNextSibling() == null && only.getNodeName().equals("par")) {
				while (only.getFirstChild() != null) {
					not.appendChild(only.getFirstChild());
				}
				not.removeChild(only);
			}
		} else if (acceptKw("EXISTS")) {
			add(parent, "exists");
			expect("(");
			parseSubquery(parent);
		} else if (acceptKw("CASE")) {
			parseCase(add(parent, "case"));
		} else if (k == ID && (!isReserved(pos) || (isSym(pos + 1, "(") && (isKw("LEFT") || isKw("RIGHT"))))) {
			boolean outerJoin = isSym(pos + 1, "(") && isSym(pos + 2, "+") && isSym(pos + 3, ")");
			if (isSym(pos + 1, "(") && !outerJoin) {
				parseFunction(parent);
				return;
			}
			String name = text();
			pos += outerJoin ? 4 : 1;
			if (outerJoin) {
				addText(add(parent, "outerjoin"), name);
			} else if (name.endsWith(".*")) {
				add(parent, "asterisk").setAttribute("table", name.substring(0, name.length() - 2));
			} else {
				addText(parent, name);
			}
		} else {
			error("an expression");
		}
	}

	private void parseCase(Element c) {
		if (!isKw("WHEN")) {
			parseItem(c);
		}
		while (acceptKw("WHEN")) {
			parseExpr(add(c, "when"));
			expectKw("THEN");
			parseExpr(add(c, "then"));
		}
		if (acceptKw("ELSE")) {
			parseExpr(add(c, "else"));
		}
		expectKw("END");
	}

	private void parseFunction(Element parent) {
		String name = text();
		String lname = name.toLowerCase();
		pos += 2;
		if (lname.equals("count") && isSym(pos, "*") && isSym(pos + 1, ")")) {
			add(parent, "countx");
			pos += 2;
			return;
		}
		Element f;
		if (SQLKeyword.key(lname).is(SQLKeyword.KW_FUNCTIONS)) {
			f = add(parent, lname);
		} else {
			f = add(parent, "function");
			f.setAttribute("name", name);
		}
		if (acceptKw("DISTINCT")) {
			f.setAttribute("distinct", "true");
		}
		if (accept(")")) {
			return;
		}
		if (lname.equals("cast")) {
			parseItem(f);
			expectKw("AS");
			add(f, "comma");
			parseDataType(f);
		} else if (lname.equals("extract")) {
			if (!isWord()) {
				error("a date part");
			}
			add(f, text().toLowerCase());
			pos++;
			expectKw("FROM");
			add(f, "comma");
			parseItem(f);
		} else if (SQLKeyword.key(lname).is(SQLKeyword.KW_SUBSTRING)) {
			parseItem(f);
			if (acceptKw("FROM")) {
				f.setAttribute("syntax", "fromfor");
				add(f, "comma");
				parseItem(f);
				if (acceptKw("FOR")) {
					add(f, "comma");
					parseItem(f);
				}
			} else {
				while (accept(",")) {
					add(f, "comma");
					parseItem(f);
				}
			}
		} else {
			do {
				if (f.hasChildNodes()) {
					add(f, "comma");
				}
				if (lname.equals("convert") && isDataTypeArgument()) {
					parseDataType(f);
				} else {
					parseItem(f);
				}
			} while (accept(","));
		}
		expect(")");
	}

	/**
	 * True if a data type name, with or without its parameters, is the whole next argument.
	 */
	private boolean isDataTypeArgument() {
		if (kind() != ID) {
			return false;
		}
		String name = text().toLowerCase();
		int p = pos + 1;
		while (kind(p) == ID && isTypePrefix(name + " " + text(p).toLowerCase())) {
			name = name + " " + text(p++).toLowerCase();
		}
		if (!SQLKeyword.key(name).isDataType()) {
			return false;
		}
		if (isSym(p, "(")) {
			while (kind(p) != END && !isSym(p, ")")) {
				p++;
			}
			p++;
		}
		return isSym(p, ",") || isSym(p, ")");
	}

	/**
	 * True if the token is a plain word, which can name an element.
	 */
	private boolean isWord() {
		return kind() == ID && text().matches("[A-Za-z_][A-Za-z0-9_]*");
	}

	private int kind(int p) {
		return toks.get(Math.min(p, toks.size() - 1))[0];
	}

	/**
	 * A type descriptor: an element named after the type in lower case with spaces as
	 * underscores, holding its parameters in a par, e.g. {@code <decimal><par>10<comma/>2</par></decimal>}.
	 */
	private void parseDataType(Element parent) {
		if (!isWord()) {
			error("a data type");
		}
		String name = text().toLowerCase();
		pos++;
		// Several words make one type when together they start a known type name
		while (kind() == ID && isTypePrefix(name + " " + text().toLowerCase())) {
			name = name + " " + text().toLowerCase();
			pos++;
		}
		Element type = add(parent, name.replace(' ', '_'));
		if (accept("(")) {
			Element par = add(type, "par");
			parseItems(par, false, false);
			expect(")");
		}
	}

	private static boolean isTypePrefix(String name) {
		for (String[] row : SQLKeyword.allDataTypes) {
			for (String t : row) {
				if (t.startsWith(name + " ") || t.equals(name)) {
					return true;
				}
			}
		}
		return false;
	}
}
