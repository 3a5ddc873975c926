package in2test.dbg.idm.sql;

import in2test.dbg.idm.IDMKey;
import in2test.dbg.idm.IDMParser;
import in2test.dbg.idm.IDMRLProcessor;
import in2test.util.In2testException;
import in2test.util.StrCI;
import in2test.util.schema.SchemaReader;
import in2test.util.xml.XHIterator;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** SQL generator abstract base class */
public abstract class SQLGenerationStrategy {

  /** Pointer to processor that holds the generator */
  protected IDMRLProcessor processor;

  /** MAX depth of parenthesis */
  public static int PAR_MAX_DEPTH = 1;

  /** Generates SQL query from its business rule in in2testRL */
  public abstract List generateSQL(XNode rule);

  /** compose FROM clause for SQL query  */
  protected String getSQLFromClause(XNode path, String aliasTarget, String alias) {
    StringBuffer result = new StringBuffer();
    result.append("from ");
    result.append(buildJoinsForPathEntities(path, aliasTarget, alias));
    return result.toString();
  }

  /** Compose JOINS given path (from, predicates, to) */
  protected String buildJoinsForPathEntities(XNode path, String aliasTarget, String alias) {
    StringBuffer result = new StringBuffer();
    XIterator xiPredicates = path.getIterator("predicates","","");
    XNode xnPredicates = null;
    XNode xnLeftEntity = null, xnRightEntity = null;
    boolean firstPass = true;
    boolean includeLeft = true;
    boolean singleEntityPath = true;
    List duplicates = processor.getDuplicatedPathEntities(path); // Flushing out any duplicated path entity
    List fakes = processor.getFakeEntities(path);                // Flushing out entities that are marked as fake in IDM
    boolean pivotBelongsToUILevel = false;

    // Build joins from top level (UI) entity of the model schema to the pivot entity
    pivotBelongsToUILevel =
      processor.getParser().existsOnUILevelSchema(path.firstChild().nextSibling().firstChild().value(), "") != null;
    // When the pivot (the first path entity) is on the UI level, the chain from the test case
    // table to it opens the FROM clause. The first path join must then not repeat its left entity.
    if (pivotBelongsToUILevel) {
      result.append(buildJoinsBetweenTestCaseAndPivot(path, aliasTarget, alias));
    }

    for (;xiPredicates.hasNext();) {

      // This stays true only when the path has no predicates node.
      if (singleEntityPath) singleEntityPath = false;

      xnPredicates = xiPredicates.getNode();
      xnLeftEntity = xnPredicates.previousSibling();
      xnRightEntity = xnPredicates.nextSibling();

      // Only the first join may write its left entity; later joins extend the clause already
      // built.
      if (firstPass) {
        if (pivotBelongsToUILevel) includeLeft = false;
        if (firstPass) firstPass = false;
      } else includeLeft = false;

      if (xnPredicates.childCount() == 0) { // foreign keys over tables themselves
        // Duplicated or fake right entities get no join at all. Attribute-based joins below are
        // not filtered this way.
        if (!StrCI.isIn(xnRightEntity.firstChild().value(), duplicates) &&
            !StrCI.isIn(xnRightEntity.firstChild().value(), fakes)) {
          result.append(buildOnCondition(xnLeftEntity, xnRightEntity, includeLeft, "inner", aliasTarget, alias));
        }
      } else { // foreign keys over one or more attributes
        result.append(buildOnConditionForAttributes(xnLeftEntity, xnPredicates, xnRightEntity, includeLeft, "inner", aliasTarget, alias));
      }

    }

    // With no joins, the clause is only the entity name, with the alias when it is aliasTarget.
    if (!pivotBelongsToUILevel && singleEntityPath) {
      XNode entity = path.firstChild().nextSibling().firstChild();
      result.append(entity.value());
      if (StrCI.equals(entity.value(), aliasTarget)) {
        result.append(" " + alias);
      }
    }

    return result.toString().toLowerCase();
  }

  /** Creates INNER JOINS among the entities */
  protected String buildJoinsBetweenTestCaseAndPivot(XNode path, String aliasTarget, String alias) {
    StringBuffer result = new StringBuffer();
    // A non-empty chain is assumed. Its first table starts the clause and gets the alias only if
    // it is aliasTarget.
    List entities = processor.getPathToTestCase(path);
    result.append(((SchemaReader.Table)entities.get(0)).getName());

    if (StrCI.equals(((SchemaReader.Table)entities.get(0)).getName(), aliasTarget)) {
      result.append(" " + alias);
    }

    for (int i = 1; i < entities.size(); i++) {

      SchemaReader.Table prev = ((SchemaReader.Table)entities.get(i-1));
      SchemaReader.Table current = ((SchemaReader.Table)entities.get(i));
      SchemaReader.ForeignKey fk = null;

      List fks = current.getFKs();
      // Each foreign key of current to prev yields its own join clause, so a table without such a
      // key is not joined.
      for (int ii = 0; ii < fks.size(); ii++) {
        fk = (SchemaReader.ForeignKey)fks.get(ii);
        if (!StrCI.equals(fk.getToTableShortName(), prev.getName())) continue;
        result.append("\r\n").append(" inner join " + current.getName());
        // The alias replaces whichever side is aliasTarget in the ON condition. current is always
        // passed as the first argument.
        if (StrCI.equals(current.getName(), aliasTarget)) {
          result.append(" " + alias);
          result.append(" on(");
          result.append(fk.getOnCondition(alias, prev.getName()));
          result.append(")");
        } else if (StrCI.equals(prev.getName(), aliasTarget)) {
          result.append(" on(");
          result.append(fk.getOnCondition(current.getName(), alias));
          result.append(")");
        } else {
          result.append(" on(");
          result.append(fk.getOnCondition(current.getName(), prev.getName()));
          result.append(")");
        }

      }

    }

    return result.toString().toLowerCase();
  }

  /** Compose ON condition for foreign key detected automatically, foreign key can be from left to right entity and v-v
   * @param leftEntity previous TABLE node in record _pathNode_
   * @param rightEntity next TABLE node in record _pathNode_
   * @param includeLeft include name of leftEntity as first token, if necessary. CAUTION: this method do not validate
   *                    that leftEntity has already been included in the from clause.
   * @param innerType can be "" or "inner" or "outer"
   * @param aliasTarget name of TABLE that owns pivot attribute
   * @param alias used in conjunction with aliasTarget
   */
  protected String buildOnCondition(XNode leftEntity, XNode rightEntity, boolean includeLeft, String innerType, String aliasTarget, String alias) {
    StringBuffer result = new StringBuffer();
    StringBuffer onCondition = new StringBuffer();
    boolean canBuildOnCondition = false;
    boolean concatenate = false; // Has been concatenated at least one condition?

    SchemaReader.Table prev = processor.getSchema().readTable(leftEntity.firstChild().value(), true);
    SchemaReader.Table current = processor.getSchema().readTable(rightEntity.firstChild().value(), true);

    List currentFks = current.getFKs();
    List prevFks = prev.getFKs();
    // This fails before virtual keys are tried, so a pair with no schema foreign keys on either
    // side can't be joined by a virtual key.
    if (currentFks.size() == 0 && prevFks.size() == 0) {
      throw new In2testException(
      "SQLGenerationStrategy.buildOnCondition",
      "Tables " + current.getName().toLowerCase() + " and " + prev.getName().toLowerCase() + " have no foreign keys including");
    }

    SchemaReader.ForeignKey fk, prevFk;

    /* foreign keys from current to prev table; every matching fk is added to the condition */
    if (currentFks.size() > 0) {
      for (int ii = 0; ii < currentFks.size(); ii++) {
        fk = (SchemaReader.ForeignKey)currentFks.get(ii);
        if (StrCI.equals(fk.getToTableIdentifier().getTab(), prev.getName())) {
          canBuildOnCondition = true;
          if (concatenate) onCondition.append(" and ");

          if (StrCI.equals(current.getName(), aliasTarget)) {
            onCondition.append(fk.getOnCondition(alias, prev.getName()));
          } else if (StrCI.equals(prev.getName(), aliasTarget)) {
            onCondition.append(fk.getOnCondition(current.getName(), alias));
          } else {
            onCondition.append(fk.getOnCondition(current.getName(), prev.getName()));
          }
          if (!concatenate) concatenate = true;
        }
      }
    }

    /* foreign keys from prev to current table, used only when none was found in the other direction */
    if (!canBuildOnCondition && prevFks.size() > 0) {
      for (int ii = 0; ii < prevFks.size(); ii++) {
        prevFk = (SchemaReader.ForeignKey)prevFks.get(ii);
        if (StrCI.equals(prevFk.getToTableIdentifier().getTab(), current.getName())) {
          canBuildOnCondition = true;
          if (concatenate) onCondition.append(" and ");

          // Argument order flips here: prev, which owns the foreign key, comes first.
          if (StrCI.equals(prev.getName(), aliasTarget)) {
            onCondition.append(prevFk.getOnCondition(alias, current.getName()));
          } else if (StrCI.equals(current.getName(), aliasTarget)) {
            onCondition.append(prevFk.getOnCondition(prev.getName(), alias));
          } else {
            onCondition.append(prevFk.getOnCondition(prev.getName(), current.getName()));
          }
          if (!concatenate) concatenate = true;
        }
      }
    }

    // VirtualFKs loaded from IDM schema
    if (!canBuildOnCondition && processor.getVirtualFKs() != null && 
        processor.getVirtualFKs().size() > 0) {
      // Every matching virtual key is added, in either direction. Columns pair by index, so
      // fromColumnNames must be at least as long as toColumnNames. They are qualified with the
      // real table names, not the alias.
      concatenate = false;
      IDMKey vk = null;
      for (int i = 0; i < processor.getVirtualFKs().size(); i++) {
        vk = (IDMKey) processor.getVirtualFKs().get(i);
        if (StrCI.equals(vk.fromTable, prev.getName()) && StrCI.equals(vk.toTable, current.getName()) ||
            StrCI.equals(vk.fromTable, current.getName()) && StrCI.equals(vk.toTable, prev.getName())) {
          canBuildOnCondition = true;
          for (int ii = 0; ii < vk.toColumnNames.size(); ii++) {
            if (concatenate) onCondition.append(" and ");
            onCondition.append(vk.fromTable + "." + vk.fromColumnNames.get(ii));
            onCondition.append("=");
            onCondition.append(vk.toTable + "." + vk.toColumnNames.get(ii));
            if (!concatenate) concatenate = true;
          }
        }
      }
    }

    if (!canBuildOnCondition) {
      throw new In2testException(
      "SQLGenerationStrategy.buildOnCondition",
      "Unable to build ON condition between tables " +
      current.getName().toLowerCase() + " and " + prev.getName().toLowerCase());
    }

    if (includeLeft) {
      result.append(leftEntity.firstChild().value());
      if (StrCI.equals(leftEntity.firstChild().value(), aliasTarget)) {
        result.append(" " + alias);
      }
    }

    // innerType is written as given, so "" produces a plain join.
    result.append("\r\n").append(" " + innerType + " join " + current.getName());
    if (StrCI.equals(current.getName(), aliasTarget)) {
      result.append(" " + alias);
    }
    result.append(" on(");
    result.append(onCondition.toString());
    result.append(")");

    return result.toString().toLowerCase();
  }

  /** Compose ON condition for join using relational predicate on attributes */
  protected String buildOnConditionForAttributes(XNode leftEntity, XNode predicates, XNode rightEntity, boolean includeLeft, String innerType, String aliasTarget, String alias) {
    StringBuffer result = new StringBuffer();
    if (includeLeft) {
      result.append(leftEntity.firstChild().value());
      if (StrCI.equals(leftEntity.firstChild().value(), aliasTarget)) {
        result.append(" " + alias);
      }
    }
    result.append("\r\n").append(" inner join " + rightEntity.innerText());
    if (StrCI.equals(rightEntity.innerText(), aliasTarget)) {
      result.append(" " + alias);
    }
    result.append(" on(");
    XIterator xiPredicate = predicates.getIterator();
    XNode currentNode = null;
    XNode left = null, right = null, operator = null;
    while (xiPredicate.hasNext()) {
      currentNode = xiPredicate.getNode();
      // Operator elements between relational predicates carry and/or into the ON text.
      if (StrCI.equals(currentNode.name(), "operator"))  {
        result.append(" ");result.append(currentNode.getAttribute("type")); result.append(" ");
      } else {
        // A predicate holds the left reference, the operator and the right reference. Each
        // reference gives the attribute name, then the owning entity, and is written as
        // entity.attr with the alias for aliasTarget. E.g. "qm.id=orders.cust_id", with no spaces
        // around the operator.
        left     = currentNode.firstChild();
        if (StrCI.equals(left.firstChild().firstChild().nextSibling().firstChild().value(), aliasTarget)) {
          result.append(alias);
        } else {
          result.append(left.firstChild().firstChild().nextSibling().firstChild().value());
        }
        result.append(".");
        result.append(left.firstChild().firstChild().value());
        operator = left.nextSibling();
        result.append(operator.getAttribute("type"));
        right = operator.nextSibling();
        if (StrCI.equals(right.firstChild().firstChild().nextSibling().firstChild().value(), aliasTarget)) {
          result.append(alias);
        } else {
          result.append(right.firstChild().firstChild().nextSibling().firstChild().value());
        }
        result.append(".");
        result.append(right.firstChild().firstChild().value());
      }
    }
    result.append(")");

    return result.toString().toLowerCase();
  }

  /** Compose predicate (left, quantifier, right)
   * @param aliasTarget name of TABLE as on FROM condition;
   * @param alias used instead of aliasTarget when referencing attributes of that table.
   * */
  protected String getPredicate(XNode left, XNode quantifier, XNode right, String aliasTarget, String alias) {
      StringBuffer result = new StringBuffer();
      // right is passed so that exactly/different can become is / is not against a null literal.
      String operator = getRelOp(quantifier.getAttribute("type"), right);

      XNode xnLeast, xnMost;
      XIterator xiParsed;

      // Between is expanded into two inclusive comparisons that repeat the left side. E.g. x
      // between 1 and 5 gives "x >= 1 and x <= 5".
      if (StrCI.equals(operator, "between")) {
          xnLeast = right.firstChild();
          xnMost = xnLeast.nextSibling();
          xiParsed = left.firstChild().getIterator("parsed", "", "");
          if (xiParsed.hasNext()) {
              result.append(filterPathReferences(xiParsed.getNode().firstChild().value(), aliasTarget, alias));
          }
          result.append(" >= ");
          xiParsed = xnLeast.firstChild().getIterator("parsed", "", "");
          if (xiParsed.hasNext()) {
              result.append(filterPathReferences(xiParsed.getNode().firstChild().value(), aliasTarget, alias));
          }
          result.append(" and ");
          xiParsed = left.firstChild().getIterator("parsed", "", "");
          if (xiParsed.hasNext()) {
              result.append(filterPathReferences(xiParsed.getNode().firstChild().value(), aliasTarget, alias));
          }
          result.append(" <= ");
          xiParsed = xnMost.firstChild().getIterator("parsed", "", "");
          if (xiParsed.hasNext()) {
              result.append(filterPathReferences(xiParsed.getNode().firstChild().value(), aliasTarget, alias));
          }
      } else if (!StrCI.equals(operator, "related")) {
        xiParsed = left.firstChild().getIterator("parsed","","");
        if (xiParsed.hasNext()) {
            result.append(filterPathReferences(xiParsed.getNode().firstChild().value(), aliasTarget, alias));
        }
        result.append(" " + operator + " ");
          xiParsed = right.firstChild().getIterator("parsed","","");
        if (xiParsed.hasNext()) {
            result.append(filterPathReferences(xiParsed.getNode().firstChild().value(), aliasTarget, alias));
        }
      }

      return result.toString();
  }

  /** Translate operator from business rule to SQL operator */
  protected String getRelOp(String operator, XNode target) {
    String result = null;
    XNode xnExpression;
    XIterator xiParsed;
    String parsed = "";
    if (StrCI.equals(operator, "least"))            { result = ">="; }
    else if (StrCI.equals(operator, "most"))        { result = "<="; }
    else if (StrCI.equals(operator, "exactly"))     {
      if (target != null) {
        xnExpression = target.firstChild();
        xiParsed = xnExpression.getIterator("parsed", "", "");
        // The result is ignored; a parsed child is assumed to exist.
        xiParsed.hasNext();
        parsed = xiParsed.getNode().firstChild().value();
      }
      // In SQL, = null never holds, so a null literal needs is. With no target, parsed stays empty
      // and = is used.
      if (StrCI.equals(parsed.trim(), "null")) result = "is"; else result = "=";
    }
    else if (StrCI.equals(operator, "different"))   {
      if (target != null) {
        xnExpression = target.firstChild();
        xiParsed = xnExpression.getIterator("parsed", "", "");
        xiParsed.hasNext();
        parsed = xiParsed.getNode().firstChild().value();
      }
      if (StrCI.equals(parsed.trim(), "null")) result = "is not"; else result = "<>";
    }
    else if (StrCI.equals(operator, "like"))        { result = operator; }
    else if (StrCI.equals(operator, "related"))     { result = operator; }
    else if (StrCI.equals(operator, "between"))     { result = operator; }
    else {
      throw new In2testException("SQLGenerationStrategy.getRelOp", "Unable to determine operator");
    }
    return result;
  }

  /** Given a parsed expression creates an expression suitable for SQL, features of input
    * parsedExpression:
    * - references with two parts keep only the attribute name.
    * - references with three parts keep entity and attribute, using alias for aliasTarget.
    * */
  protected String filterPathReferences(String parsedExpression, String aliasTarget, String alias) {
      // This matches dotted references of two or three parts made of letters, digits, $, _ and #,
      // the first part not starting with a digit, so a decimal literal such as 2.5 is kept.
      // E.g. with aliasTarget e and alias qs, "m.e.price" becomes "qs.price", "m.f.price" becomes
      // "f.price" and "e.price" becomes "price".
      String patternStr = "[a-zA-Z$_#][a-zA-Z$_#0-9]*\\.[a-zA-Z$_#0-9]+(\\.[a-zA-Z$_#0-9]+)?";
      StringBuffer buf = new StringBuffer();
      Pattern pattern = Pattern.compile(patternStr);
      Matcher matcher = pattern.matcher(parsedExpression);
      String replaceStr = null;
      String[] chunks = null;

      while (matcher.find()) {
        replaceStr = matcher.group();
        chunks = replaceStr.split("\\.");
        if (chunks.length == 2) {
          replaceStr = chunks[1];
        } else if (chunks.length == 3) {
          if (StrCI.equals(chunks[1], aliasTarget)) {
            replaceStr = alias + "." + chunks[2];
          } else {
            replaceStr = chunks[1] + "." + chunks[2];
          }
        }
        // quoteReplacement is needed because $ is allowed in names and would otherwise be read as
        // a group reference. Only the replaced references are lowercased.
        matcher.appendReplacement(buf, Matcher.quoteReplacement(replaceStr.toLowerCase()));
      }

      matcher.appendTail(buf);
      return buf.toString();
  }

  /** Compose HAVING expression for cardinality conditions
   * @param quantifier an XNode of type quantifier from IDMRL parse tree
   * @param aliasTarget name of the entity which project attributes are counted, for example SELECT A,B,COUNT(*) FROM TABLE T;
   * here aliasTarget will hold 'T'
   * */
  protected String getHaving(XNode quantifier, String aliasTarget, String alias) {
      StringBuffer result = new StringBuffer();
      // No target is given, so exactly and different map to = and <>. like and related produce
      // just "having ".
      String operator = getRelOp(quantifier.getAttribute("type"), null);

      XNode least, most;
      XIterator xiParsed;

      result.append("having ");

      if (StrCI.equals(operator, "between")) {

          // For between, the bounds are the quantifier's first two children.
          least = quantifier.firstChild();
          most = least.nextSibling();

          result.append("count(*)");
          result.append(" >= ");

          xiParsed = least.firstChild().getIterator("parsed", "", "");
          if (xiParsed.hasNext()) {
              result.append(filterPathReferences(xiParsed.getNode().firstChild().value(), aliasTarget, alias));
          }

          result.append(" and ");
          result.append("count(*)");
          result.append(" <= ");

          xiParsed = most.firstChild().getIterator("parsed", "", "");
          if (xiParsed.hasNext()) {
              result.append(filterPathReferences(xiParsed.getNode().firstChild().value(), aliasTarget, alias));
          }

      } else if (StrCI.equals(operator, "<=") || StrCI.equals(operator, ">=") || StrCI.equals(operator, "<>") || StrCI.equals(operator, "=")) {

          result.append("count(*)");
          result.append(" " + operator + " ");

          xiParsed = quantifier.firstChild().getIterator("parsed","","");
          if (xiParsed.hasNext()) {
              result.append(filterPathReferences(xiParsed.getNode().firstChild().value(), aliasTarget, alias));
          }

      }

      return result.toString().toLowerCase();
  }

  /** Based on the position of _par_ node returns the depth of parenthesis */
  private int getParenthesisDepth(XNode par) {
    // A par directly under decision has depth 1, and each further ancestor below decision adds
    // one. With PAR_MAX_DEPTH 1, a par nested in another par fails.
    int depth = 1;
    XNode xnParent = par.parentNode();
    while (!StrCI.equals(xnParent.name(), "decision")) {
      depth++;
      xnParent = xnParent.parentNode();
    }
    return depth;
  }

  /** Check that parenthesis depth does not exceeds max depth generator can produce */
  protected void checkParenthesisMaxDepth(XNode rule) {
    // The decision is the first child of constraint or, failing that, of derivation. One of the
    // two is assumed present.
    XIterator xi = rule.getIterator("constraint","","");
    XNode xnDecision, xnCurrent;
    if (xi.hasNext()) { xnDecision = xi.getNode().firstChild(); }
    else {
      xi = rule.getIterator("derivation","","");
      xi.hasNext();
      xnDecision = xi.getNode().firstChild();
    }

    XHIterator xhi = xnDecision.getHIterator();
    while (xhi.hasNext()) {
      xnCurrent = xhi.getNode();
      if (StrCI.equals(xnCurrent.name(), "par") && (getParenthesisDepth(xnCurrent) > PAR_MAX_DEPTH)) {
        throw new In2testException(
          "SQLGenerationStrategy.checkParenthesisMaxDepth",
          "Parenthesis MAX DEPTH exceeded");
      }
    }
  }

  /** Check that a business rule does not mix AND and OR logic operators */
  protected void checkLogicalConjunction(XNode rule) {
    List results = new ArrayList();
    XNodeList xlNodes = new XNodeList(getDecisionNode(rule));
    XNode xnCurrent;
    boolean orExists = false, andExists = false;
    // Operators are collected from the whole decision subtree, so mixing and/or is rejected even
    // across parentheses.
    IDMParser.getAllElementsByName(xlNodes, "operator", results);
    for (int i = 0; i < results.size(); i++) {
      xnCurrent = (XNode)results.get(i);
      if (StrCI.equals(xnCurrent.getAttribute("type"), "and")) {
        andExists = true;
      } else if (StrCI.equals(xnCurrent.getAttribute("type"), "or")) {
        orExists = true;
      }
      if (andExists && orExists) {
        throw new In2testException(
            "SQLGenerationStrategy.checkLogicalConjunction",
            "Different logic operators"
          );
      }
    }
  }

  /** obtains _path_ node from an xmlized ruleNode */
  protected XNode getPathNode(XNode rule) {
    // Rule children are expected in the order id, description, path, optional frame, rule kind.
    // Positions are relied on, not names.
    XNode xnId = rule.firstChild();
    XNode xnDescription = xnId.nextSibling();
    XNode xnPath = xnDescription.nextSibling();
    return xnPath;
  }

  /** obtains _frame_ node from an xmlized ruleNode */
  protected XNode getFrameNode(XNode rule) {
    XNode xnId = rule.firstChild();
    XNode xnDescription = xnId.nextSibling();
    XNode xnPath = xnDescription.nextSibling();
    XNode xnFrame = xnPath.nextSibling();
    if (StrCI.equals(xnFrame.name(), "frame")) {
      return xnFrame;
    }
    return null;
  }
  
  /** obtains _decision_ node from an xmlized ruleNode */
  protected XNode getDecisionNode(XNode rule) {
    XNode xnId = rule.firstChild();
    XNode xnDescription = xnId.nextSibling();
    XNode xnPath = xnDescription.nextSibling();
    XNode xnRuleKind, xnFrame, xnDecision;
    xnFrame = xnPath.nextSibling();
    // frame is optional. The rule kind follows it when present, and otherwise follows path.
    if (StrCI.equals(xnFrame.name(), "frame")) {
      xnRuleKind = xnFrame.nextSibling();
    } else {
      xnRuleKind = xnPath.nextSibling();
    }
    xnDecision = xnRuleKind.firstChild();
    return xnDecision;
  }
  
  /** Check that a decision condition is a condition over _attributes_ values ("be" / "is")
   * @param condition a _condition_ node;
   */
  protected boolean isValuesCondition(XNode condition) {
    return (StrCI.equals(condition.name(), "condition") && (StrCI.equals(condition.getAttribute("type"), "be") || StrCI.equals(condition.getAttribute("type"), "is")));
  }

  /** Check that a decision condition is a condition over _rows_ ("have" / "has")
   * @param condition a _condition_ node;
   */
  protected boolean isRowsCondition(XNode condition) {
    return (StrCI.equals(condition.name(), "condition") && (StrCI.equals(condition.getAttribute("type"), "have") || StrCI.equals(condition.getAttribute("type"), "has")));
  }
  
  /** Check that a node is a logic operator node
   * @param operator an _operator_ node
   * @return true if operator is and/or else false;
   * */
  protected boolean isLogicOperator(XNode operator) {
    return (StrCI.equals(operator.name(), "operator") && (StrCI.equals(operator.getAttribute("type"), "and") || StrCI.equals(operator.getAttribute("type"), "or")));
  }

}
