package sqlservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN for the two remote SQL services that the in2test clients call and that cannot be had
 * here: the coverage-rules service (REST base "sqlfpc": POST /rules.xml, /tables.xml; SOAP
 * "SQLFpcWS": getRules, getTableNames) and the mutants service (REST base "sqlmutation": POST
 * /mutants.xml; SOAP "SQLMutationWS": getMutants, getMutantsCompressed). Any path ending in
 * ".asmx" takes SOAP 1.1 (or 1.2) envelopes; any other path is a REST verb, whose body is either a
 * data element holding an sql element (schema and options are accepted and not used) or the bare SQL.
 *
 * Every answer is computed from the request's SQL by this file's own small parser:
 * - coverage rules, ids from 1 in this order, per query block (the statement "1.", then its k-th
 *   subquery "1sk.", k = 1..9): for each inner join a J/L and a J/R rule (left / right rows without a match)
 *   located "PREFIX.N.[INNER JOIN table [alias] ON condition]", N being the place of the joined
 *   table in FROM (first table = 1); then for each condition of WHERE and then of HAVING (split at
 *   AND / OR) an S/F rule (the condition false) and, when it compares with a number or with a
 *   COUNT subquery, the boundary rules S/B B+, B=, B- (value + 1 step, value, value - 1 step),
 *   located "PREFIX.N.[WHERE condition]" or "PREFIX.N.[condition]" for HAVING, N counting the
 *   block's conditions from 1. A rule's SQL is the statement itself with only the part the rule
 *   is about rewritten, so it runs on the database the statement came from.
 * - mutants: each relational operator replaced in turn by each of the others.
 * - table names: the tables of every FROM and JOIN.
 * - compressed mutants: gzip of the mutants text, base64 in the SOAP answer.
 * SQL it cannot parse gives a document with an error element in place of the rules.
 *
 * Start: java stubs/sqlservices/SqlServicesStandIn.java [port]   (on 127.0.0.1, port 8080 by default)
 */
public class SqlServicesStandIn {
	private static final String VERSION = "1.0-standin";
	private static final List<String> RELATIONAL = Arrays.asList("=", "<>", "<", "<=", ">", ">=", "!=");
	private static final Set<String> CLAUSES = Set.of("SELECT", "FROM", "WHERE", "GROUP", "HAVING", "ORDER", "LIMIT", "UNION");
	private static final Set<String> JOIN_WORDS = Set.of("INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS", "NATURAL", "JOIN");
	private static final Set<String> NOT_NAMES = Set.of("ON", "AS", "AND", "OR", "NOT", "IN", "IS", "NULL", "EXISTS",
			"LIKE", "BETWEEN", "ANY", "ALL", "SOME", "SELECT", "FROM", "WHERE", "JOIN", "BY", "USING");

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("SQL services stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Starts the server on 127.0.0.1 (port 0 = any free port); stop it with stop(0) */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", SqlServicesStandIn::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath(), type = "text/xml; charset=utf-8", answer;
		int status = 200;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (!"POST".equals(exchange.getRequestMethod())) {
				status = 405;
				answer = "only POST is served";
			} else if (path.endsWith(".asmx")) {
				String[] soap = soap(body);
				status = Integer.parseInt(soap[0]);
				type = soap[1];
				answer = soap[2];
			} else if (path.endsWith("/rules.xml"))
				answer = rules(sqlOf(body));
			else if (path.endsWith("/tables.xml"))
				answer = tables(sqlOf(body));
			else if (path.endsWith("/mutants.xml"))
				answer = mutants(sqlOf(body));
			else {
				status = 404;
				answer = "no such verb: " + path;
			}
		} catch (Exception e) {
			status = 400;
			answer = "bad request: " + e;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The SQL of a REST body: the text of its sql element, or the whole body when it is not xml */
	private static String sqlOf(String body) throws Exception {
		if (!body.trim().startsWith("<"))
			return body;
		Node sql = parse(body).getElementsByTagName("sql").item(0);
		if (sql == null)
			throw new IllegalArgumentException("the request has no sql element");
		return sql.getTextContent();
	}

	/** Answers a SOAP envelope: {status, content type, envelope}; failures give a SOAP Fault */
	private static String[] soap(String body) {
		String ns = "http://schemas.xmlsoap.org/soap/envelope/";
		try {
			Element envelope = parse(body).getDocumentElement();
			ns = envelope.getNamespaceURI();
			Element operation = child(child(envelope, "Body"), null);
			String name = operation.getLocalName(), sentence = child(operation, "sentence").getTextContent(), result;
			if (name.equals("getRules"))
				result = rules(sentence);
			else if (name.equals("getTableNames"))
				result = tables(sentence);
			else if (name.equals("getMutants"))
				result = mutants(sentence);
			else if (name.equals("getMutantsCompressed"))
				result = Base64.getEncoder().encodeToString(gzip(mutants(sentence)));
			else
				throw new IllegalArgumentException("unknown operation " + name);
			return envelope(200, ns, "<" + name + "Response xmlns=\"" + operation.getNamespaceURI() + "\"><" + name + "Result>"
					+ esc(result) + "</" + name + "Result></" + name + "Response>");
		} catch (Exception e) {
			return envelope(500, ns, "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(e.toString())
					+ "</faultstring></soap:Fault>");
		}
	}

	private static String[] envelope(int status, String ns, String content) {
		String type = ns.contains("2003/05") ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8";
		return new String[] { String.valueOf(status), type, "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
				+ ns + "\"><soap:Body>" + content + "</soap:Body></soap:Envelope>" };
	}

	/** First child element with this local name (any name if null) */
	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		throw new IllegalArgumentException("missing element " + (localName == null ? "" : localName) + " in " + parent.getLocalName());
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static byte[] gzip(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------------------------------------------------------------- the three computed answers

	private static String rules(String sql) {
		String head = "<sqlfpc><version>" + VERSION + "</version><sql>" + esc(sql) + "</sql>";
		Statement st;
		try {
			st = new Statement(sql);
		} catch (IllegalArgumentException e) {
			return head + "<error>" + esc(e.getMessage()) + "</error></sqlfpc>";
		}
		StringBuilder out = new StringBuilder(head).append("<fpcrules>");
		int id = 1;
		for (Block b : st.blocks) {
			for (Join j : b.joins) {
				String location = b.prefix + j.ordinal + ".[INNER JOIN " + st.print(j.item, j.itemEnd) + " ON " + st.print(j.on, j.onEnd) + "]";
				out.append(rule(id++, "J", "L", "L", location,
						st.edit(st.replace(j.keywords, j.item, "LEFT JOIN"), st.addCondition(b, j.rightColumn + " IS NULL")),
						"(L) " + j.leftName + " without " + j.rightName));
				out.append(rule(id++, "J", "R", "R", location,
						st.edit(st.replace(j.keywords, j.item, "RIGHT JOIN"), st.addCondition(b, j.leftColumn + " IS NULL")),
						"(R) " + j.rightName + " without " + j.leftName));
			}
			for (int n = 0; n < b.conditions.size(); n++) {
				int[] c = b.conditions.get(n);
				String text = st.print(c[0], c[1]);
				String location = b.prefix + (n + 1) + ".[" + (n < b.whereCount ? "WHERE " : "") + text + "]";
				out.append(rule(id++, "S", "F", "F", location, st.edit(st.replace(c[0], c[1], "NOT (" + st.text(c[0], c[1]) + ")")),
						"(F) NOT (" + text + ")"));
				Text[] boundaries = st.boundaries(c[0], c[1]);
				if (boundaries != null)
					for (int k = 1; k <= 3; k++) {
						String marker = new String[] { "B+", "B=", "B-" }[k - 1];
						out.append(rule(id++, "S", "B", marker, location,
								st.edit(st.replace(c[0], c[1], "(" + boundaries[0].sql + " = " + boundaries[k].sql + ")")),
								"(" + marker + ") " + boundaries[0].shown + " = " + boundaries[k].shown));
					}
			}
		}
		return out.append("</fpcrules></sqlfpc>").toString();
	}

	private static String rule(int id, String category, String type, String subtype, String location, String sql, String description) {
		return "<fpcrule><id>" + id + "</id><category>" + category + "</category><type>" + type + "</type><subtype>" + esc(subtype)
				+ "</subtype><location>" + esc(location) + "</location><sql>" + esc(sql) + "</sql><description>" + esc(description)
				+ "</description></fpcrule>";
	}

	private static String mutants(String sql) {
		String head = "<sqlmutation><version>" + VERSION + "</version><sql>" + esc(sql) + "</sql>";
		Statement st;
		try {
			st = new Statement(sql);
		} catch (IllegalArgumentException e) {
			return head + "<error>" + esc(e.getMessage()) + "</error></sqlmutation>";
		}
		StringBuilder out = new StringBuilder(head).append("<mutants>");
		int id = 1;
		for (Tok t : st.toks)
			if (t.kind == 'o' && RELATIONAL.contains(t.text))
				for (String op : RELATIONAL.subList(0, 6))
					if (!op.equals(t.text.replace("!=", "<>")))
						out.append("<mutant><id>").append(id++).append("</id><type>ROR</type><sql>")
								.append(esc(sql.substring(0, t.start) + op + sql.substring(t.end))).append("</sql><description>")
								.append(esc(t.text + " replaced by " + op + " at character " + t.start)).append("</description></mutant>");
		return out.append("</mutants></sqlmutation>").toString();
	}

	private static String tables(String sql) {
		try {
			Set<String> names = new LinkedHashSet<>();
			for (Block b : new Statement(sql).blocks)
				names.addAll(b.tables);
			StringBuilder out = new StringBuilder("<tables>");
			for (String name : names)
				out.append("<table>").append(esc(name)).append("</table>");
			return out.append("</tables>").toString();
		} catch (IllegalArgumentException e) {
			return "<tables><error>" + esc(e.getMessage()) + "</error></tables>";
		}
	}

	// ---------------------------------------------------------------- the small SQL parser

	/** A token: kind w (word or quoted name), n (number), s (string), o (operator); depth in parentheses */
	private record Tok(String text, int start, int end, char kind, int depth) {
		boolean is(String word) {
			return text.equalsIgnoreCase(word);
		}
	}

	/** A piece of SQL as it goes into a rule's SQL and as shown in locations and descriptions */
	private record Text(String sql, String shown) {
	}

	/** Replaces the characters start..end of the statement by text */
	private record Edit(int start, int end, String text) {
	}

	/** Inner join of a FROM: token ranges of its keywords, table item and ON condition */
	private record Join(int ordinal, int keywords, int item, int itemEnd, int on, int onEnd,
			String leftColumn, String rightColumn, String leftName, String rightName) {
	}

	/** A query block (the statement or a subquery): token range, clauses, joins and conditions */
	private static class Block {
		String prefix;
		int depth;
		int[] fromClause, where, having;
		List<Join> joins = new ArrayList<>();
		List<String> tables = new ArrayList<>();
		List<int[]> conditions = new ArrayList<>();
		int whereCount;
	}

	private static class Statement {
		final String sql;
		final List<Tok> toks = new ArrayList<>();
		final List<Block> blocks = new ArrayList<>();

		Statement(String sql) {
			this.sql = sql;
			tokenize();
			int end = toks.size();
			if (end > 0 && toks.get(end - 1).text.equals(";"))
				end--;
			if (end == 0 || !toks.get(0).is("SELECT"))
				throw new IllegalArgumentException("Not a SELECT statement: " + sql);
			blocks.add(block("1.", 0, end));
			for (int i = 0; i < end - 1; i++)
				if (toks.get(i).text.equals("(") && toks.get(i + 1).is("SELECT"))
					blocks.add(block("1s" + blocks.size() + ".", i + 1, match(i)));
		}

		private void tokenize() {
			int depth = 0, n = sql.length();
			for (int i = 0; i < n;) {
				char c = sql.charAt(i), kind = 'o';
				int j = i + 1;
				Tok last = toks.isEmpty() ? null : toks.get(toks.size() - 1);
				boolean sign = (c == '-' || c == '+') && j < n && Character.isDigit(sql.charAt(j)) && last != null
						&& last.kind == 'o' && !last.text.equals(")");
				if (Character.isWhitespace(c)) {
					i++;
					continue;
				} else if (c == '\'' || c == '"' || c == '`' || c == '[') {
					char close = c == '[' ? ']' : c;
					for (; j < n; j++)
						if (sql.charAt(j) == close) {
							if (close != '\'' || !sql.startsWith("''", j))
								break;
							j++; // a quote written twice stays in the string
						}
					if (j++ >= n)
						throw new IllegalArgumentException("Unterminated " + c + " at character " + i);
					kind = c == '\'' ? 's' : 'w';
				} else if (Character.isDigit(c) || sign) {
					while (j < n && (Character.isDigit(sql.charAt(j)) || sql.charAt(j) == '.'))
						j++;
					kind = 'n';
				} else if (Character.isLetter(c) || c == '_') {
					while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || "_$#.".indexOf(sql.charAt(j)) >= 0))
						j++;
					kind = 'w';
				} else if (j < n && RELATIONAL.contains(sql.substring(i, j + 1)))
					j++;
				if (c == ')' && --depth < 0)
					throw new IllegalArgumentException("Unbalanced ) at character " + i);
				toks.add(new Tok(sql.substring(i, j), i, j, kind, depth));
				if (c == '(')
					depth++;
				i = j;
			}
			if (depth != 0)
				throw new IllegalArgumentException("Unbalanced ( in " + sql);
		}

		/** Index of the ) that closes the ( at index i */
		private int match(int i) {
			int j = i + 1;
			while (!(toks.get(j).text.equals(")") && toks.get(j).depth == toks.get(i).depth))
				j++;
			return j;
		}

		private Block block(String prefix, int from, int to) {
			Block b = new Block();
			b.prefix = prefix;
			b.depth = toks.get(from).depth;
			String clause = null;
			int start = from;
			for (int i = from; i <= to; i++) {
				Tok t = i < to ? toks.get(i) : null;
				if (t != null && (t.depth != b.depth || t.kind != 'w' || !CLAUSES.contains(t.text.toUpperCase())))
					continue;
				int[] range = { start, i };
				if ("FROM".equals(clause) && b.fromClause == null)
					b.fromClause = range;
				else if ("WHERE".equals(clause) && b.where == null)
					b.where = range;
				else if ("HAVING".equals(clause) && b.having == null)
					b.having = range;
				if (t == null || t.is("UNION"))
					break;
				clause = t.text.toUpperCase();
				start = t.is("GROUP") || t.is("ORDER") ? i + 2 : i + 1;
			}
			if (b.fromClause != null)
				readFrom(b);
			if (b.where != null)
				conditions(b.where[0], b.where[1], b.conditions);
			b.whereCount = b.conditions.size();
			if (b.having != null)
				conditions(b.having[0], b.having[1], b.conditions);
			return b;
		}

		private boolean isJoinWord(Tok t, int depth) {
			return t.depth == depth && t.kind == 'w' && JOIN_WORDS.contains(t.text.toUpperCase());
		}

		/** Reads the table items and inner joins of the block's FROM */
		private void readFrom(Block b) {
			int i = b.fromClause[0], end = b.fromClause[1], ordinal = 0;
			while (i < end) {
				int keywords = i;
				boolean inner = true;
				while (i < end && isJoinWord(toks.get(i), b.depth))
					inner &= !toks.get(i++).text.toUpperCase().matches("LEFT|RIGHT|FULL|CROSS|NATURAL");
				int item = i;
				String table = null, alias = null;
				if (i < end && toks.get(i).text.equals("("))
					i = match(i) + 1;
				else if (i < end)
					table = toks.get(i++).text;
				if (i < end && toks.get(i).is("AS"))
					i++;
				if (i < end && toks.get(i).kind == 'w' && !isJoinWord(toks.get(i), b.depth) && !NOT_NAMES.contains(toks.get(i).text.toUpperCase()))
					alias = toks.get(i++).text;
				int itemEnd = i, on = -1;
				ordinal++;
				if (i < end && toks.get(i).is("ON"))
					on = ++i;
				while (i < end && !isJoinWord(toks.get(i), b.depth) && !(toks.get(i).text.equals(",") && toks.get(i).depth == b.depth))
					i++;
				if (table != null)
					b.tables.add(table);
				if (keywords < item && inner && table != null && on >= 0)
					addJoin(b, ordinal, keywords, item, itemEnd, on, i, table, alias);
				if (i < end && toks.get(i).text.equals(","))
					i++;
			}
		}

		/** Adds a join, taking as right column one of the joined table in ON and as left column one of another table */
		private void addJoin(Block b, int ordinal, int keywords, int item, int itemEnd, int on, int onEnd, String table, String alias) {
			String name = alias == null ? table : alias, left = null, right = null, first = null, last = null;
			for (int i = on; i < onEnd; i++) {
				Tok t = toks.get(i);
				if (t.kind != 'w' || NOT_NAMES.contains(t.text.toUpperCase()))
					continue;
				String qualifier = t.text.contains(".") ? t.text.substring(0, t.text.lastIndexOf('.')) : "";
				if (qualifier.equalsIgnoreCase(name) && right == null)
					right = t.text;
				else if (!qualifier.isEmpty() && !qualifier.equalsIgnoreCase(name) && left == null)
					left = t.text;
				first = first == null ? t.text : first;
				last = t.text;
			}
			if (first == null)
				return;
			left = left == null ? first : left;
			right = right == null ? last : right;
			String leftName = left.contains(".") ? left.substring(0, left.lastIndexOf('.')) : "the rows";
			b.joins.add(new Join(ordinal, keywords, item, itemEnd, on, onEnd, left, right, leftName, print(item, itemEnd)));
		}

		/** Splits a WHERE or HAVING at its AND / OR (not the AND of BETWEEN), looking inside enclosing parentheses */
		private void conditions(int from, int to, List<int[]> out) {
			if (from >= to)
				return;
			if (toks.get(from).text.equals("(") && match(from) == to - 1 && !toks.get(from + 1).is("SELECT")) {
				conditions(from + 1, to - 1, out);
				return;
			}
			List<int[]> parts = new ArrayList<>();
			int depth = toks.get(from).depth, start = from;
			boolean between = false;
			for (int i = from; i < to; i++) {
				Tok t = toks.get(i);
				if (t.depth != depth)
					continue;
				if (t.is("BETWEEN"))
					between = true;
				else if (t.is("AND") && between)
					between = false;
				else if (t.is("AND") || t.is("OR")) {
					parts.add(new int[] { start, i });
					start = i + 1;
				}
			}
			parts.add(new int[] { start, to });
			if (parts.size() == 1)
				out.add(parts.get(0));
			else
				for (int[] p : parts)
					conditions(p[0], p[1], out);
		}

		/**
		 * For a condition comparing an expression with a number or a COUNT subquery: {expression,
		 * value + step, value, value - step}; else null.
		 */
		Text[] boundaries(int from, int to) {
			int op = -1;
			for (int i = from; i < to; i++)
				if (toks.get(i).depth == toks.get(from).depth && toks.get(i).kind == 'o' && RELATIONAL.contains(toks.get(i).text)) {
					if (op >= 0)
						return null;
					op = i;
				}
			if (op < 0)
				return null;
			boolean valueRight = isNumeric(op + 1, to);
			if (!valueRight && !isNumeric(from, op))
				return null;
			int vFrom = valueRight ? op + 1 : from, vTo = valueRight ? to : op;
			int eFrom = valueRight ? from : op + 1, eTo = valueRight ? op : to;
			Text expression = new Text(text(eFrom, eTo), print(eFrom, eTo)), value = new Text(text(vFrom, vTo), print(vFrom, vTo));
			if (toks.get(vFrom).text.equals("("))
				return new Text[] { expression, new Text(value.sql + " + 1", value.shown + " + 1"), value,
						new Text(value.sql + " - 1", value.shown + " - 1") };
			BigDecimal number = new BigDecimal(value.sql), step = BigDecimal.ONE.movePointLeft(number.scale());
			String plus = number.add(step).toPlainString(), minus = number.subtract(step).toPlainString();
			return new Text[] { expression, new Text(plus, plus), value, new Text(minus, minus) };
		}

		/** A number or a parenthesised subquery selecting COUNT */
		private boolean isNumeric(int from, int to) {
			if (toks.get(from).text.equals("(") && match(from) == to - 1)
				return to - from > 3 && toks.get(from + 1).is("SELECT") && toks.get(from + 2).is("COUNT");
			return to - from == 1 && toks.get(from).kind == 'n';
		}

		/** Original text of a token range */
		String text(int from, int to) {
			return sql.substring(toks.get(from).start, toks.get(to - 1).end);
		}

		/** A token range printed with single spaces (no space inside parentheses nor before a function's parenthesis) */
		String print(int from, int to) {
			StringBuilder sb = new StringBuilder();
			for (int i = from; i < to; i++) {
				Tok t = toks.get(i), p = i > from ? toks.get(i - 1) : null;
				boolean call = t.text.equals("(") && p != null && p.kind == 'w' && !NOT_NAMES.contains(p.text.toUpperCase());
				if (p != null && !p.text.equals("(") && !t.text.equals(")") && !t.text.equals(",") && !p.text.endsWith(".") && !call)
					sb.append(' ');
				sb.append(t.text);
			}
			return sb.toString();
		}

		/** Edit replacing the characters of a token range */
		Edit replace(int from, int to, String text) {
			return new Edit(toks.get(from).start, toks.get(to - 1).end, text);
		}

		/** Edit that adds a condition to the block: ANDed before its WHERE, or as a new WHERE after FROM */
		Edit addCondition(Block b, String condition) {
			if (b.where != null && b.where[0] < b.where[1])
				return replace(b.where[0], b.where[1], "(" + condition + ") AND (" + text(b.where[0], b.where[1]) + ")");
			int at = toks.get(b.fromClause[1] - 1).end;
			return new Edit(at, at, " WHERE (" + condition + ")");
		}

		/** The statement with the edits applied (edits do not overlap) */
		String edit(Edit... edits) {
			StringBuilder sb = new StringBuilder(sql);
			Arrays.sort(edits, Comparator.comparingInt(Edit::start).reversed());
			for (Edit e : edits)
				sb.replace(e.start, e.end, e.text);
			return sb.toString();
		}
	}
}
