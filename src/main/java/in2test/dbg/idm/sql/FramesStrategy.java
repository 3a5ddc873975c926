/*
 * Builds one SQL statement for a business rule that has a frame. The frame's attributes, which
 * must all belong to one entity, are selected and grouped under alias qm over the joins of the
 * rule's path. Only groups whose row count equals a correlated subquery are kept; that subquery,
 * under alias qs, counts the rows that meet the decision's value conditions and share the group's
 * frame values. The parenthesis-depth and and/or checks run first, and both can throw
 * In2testException. The statement is wrapped in a transformation element of type frame,
 * lowercased, and returned as the single item of the list.
 */
package in2test.dbg.idm.sql;

import in2test.dbg.idm.IDMRLProcessor;
import in2test.util.In2testException;
import in2test.util.Str;
import in2test.util.StrCI;
import in2test.util.xml.XHIterator;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

import java.util.ArrayList;
import java.util.List;

/** Generates SQL statements for business rules with a frame */
public class FramesStrategy extends SQLGenerationStrategy {

  /** Class constructor */
  public FramesStrategy(IDMRLProcessor processor) {
    this.processor = processor;
  }

  public List generateSQL(XNode rule) {
    List sentences = new ArrayList();
    StringBuffer sql = new StringBuffer();
    List derivedAttributes = new ArrayList();

    // check parenthesis max depth
    checkParenthesisMaxDepth(rule);

    // check that the business rule does not mix logic operators
    checkLogicalConjunction(rule);

    XNode xnPath = getPathNode(rule);
    XNode xnFrame = xnPath.nextSibling();
    XNode xnRuleKind = xnFrame.nextSibling();
    // The rule kind's previous sibling is the frame node, so this walks each attribute the frame
    // declares.
    XIterator xiAttribute = xnRuleKind.previousSibling().getIterator("attribute","","");
    XNode attribute = null;
    String attr = null;
    String aliasTarget = null;
    String prevAliasTarget = null;
    while (xiAttribute.hasNext()) {
      attribute = xiAttribute.getNode();
      attr = attribute.firstChild().value();
      // The owning entity is the first child of the attribute's second child.
      aliasTarget = attribute.firstChild().nextSibling().firstChild().value();
      // The comparison ignores case, so attributes owned by Order and order count as the same
      // entity.
      if (prevAliasTarget != null && !StrCI.equals(aliasTarget, prevAliasTarget)) {
        throw new In2testException(
            "IDMRLProcessor.getSQLFrameCondition",
            "The attributes used to define the frame must belong to the same entity");
      }
      prevAliasTarget = aliasTarget;
      // The qm. prefix is split off again in getFrameSubquery to build the correlation between qm
      // and qs.
      derivedAttributes.add("qm." + attr);
    }

    // This is only still null when the frame yields no attribute nodes.
    if (aliasTarget == null) {
      throw new In2testException(
          "IDMRLProcessor.getSQLFrameCondition",
          "You must specify which entity owns the attributes that define the frame");
    }

    // main query part
    sql.append("select ");
    sql.append(Str.listToString(derivedAttributes, ","));
    sql.append("\r\n");
    // There is no WHERE clause, so every joined row is grouped by its frame values.
    sql.append(getSQLFromClause(xnPath, aliasTarget, "qm")); // WHERE not needed!
    sql.append("\r\n");
    sql.append("group by ");
    sql.append(Str.listToString(derivedAttributes, ","));
    sql.append("\r\n");
    sql.append("having count(*) > 0");
    sql.append("\r\n");
    sql.append("and count(*) ="); sql.append("\r\n");
    // The subquery counts the rows of the same path, aliased qs, and its alias Qs ends up as qs
    // once the whole statement is lowercased.
    sql.append("("); sql.append(
        getFrameSubquery(
            derivedAttributes,
            getSQLFromClause(xnPath, aliasTarget, "qs"),
            getDecisionNode(rule),
            aliasTarget,
            "Qs"
      )
    );

    sql.append(")");

    XNode xnTransformation = XNode.newDocument("<transformation></transformation>");
    xnTransformation.setAttribute("type", "frame");
    xnTransformation.setInnerText(sql.toString());
    sentences.add(xnTransformation.toString().toLowerCase());

    if (sentences.size() == 0) {
        throw new In2testException(
                "FramesStrategy.generateSQL",
                "Unable to generate any SQL statement for the business rule"
            );
    }
    return sentences;
  }

  /**
   * Compose subquery for frame definition,
   * subquery is something like:
   *                      select count(*)
   *                      from
   *                      table1 qs
   *                      inner join table2...
   *                      where ([predicates of the decision])
   *                      and qm.attr = qs.attr <-- one per frame attribute.
   */
  private String getFrameSubquery(List attributes, String from, XNode decision, String aliasTarget, String alias) {
    StringBuffer result = new StringBuffer();

    /* select */
    result.append("select count(*)"); result.append("\r\n");

    /* from */
    result.append(from); result.append("\r\n");

    /* where */
    result.append("where (");
    // This walks the decision's nodes in depth order. Only value conditions and and/or operators
    // add text, so par nodes and row conditions add nothing.
    XHIterator xhiCondition = decision.getHIterator();
    while (xhiCondition.hasNext()) {

        // Non-element nodes are skipped before they are tested by name.
        if (!xhiCondition.getNode().isElement()) continue;

        if (isValuesCondition(xhiCondition.getNode())) {
            XNode left = xhiCondition.getNode().firstChild();
            XNode quantifier = left.nextSibling();
            XNode right = quantifier.nextSibling();
            result.append(getPredicate(left, quantifier, right, aliasTarget, alias));
        } else if (isLogicOperator(xhiCondition.getNode())) {
            // checkLogicalConjunction has already ensured that all these operators are of one
            // type.
            result.append(" ");result.append(xhiCondition.getNode().getAttribute("type")); result.append(" ");
        }
    }
    result.append(")");

    /* frame definition */
    String[] chunks = null;
    for (int i = 0; i < attributes.size(); i++) {
      result.append(" and");
      // For example, qm.price splits into qm and price, which appends "and qm.price = qs.price"
      // and ties each subquery row to the outer group.
      chunks = ((String)attributes.get(i)).split("\\.");
      result.append(" qm." + (chunks[1])); result.append(" ="); result.append(" qs." + (chunks[1]));
      result.append("\r\n");
    }

    return result.toString();
  }

}
