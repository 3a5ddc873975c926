package in2test.dbg.idm.sql;

import in2test.dbg.idm.IDMKey;
import in2test.dbg.idm.IDMParser;
import in2test.dbg.idm.IDMRLProcessor;
import in2test.util.In2testException;
import in2test.util.Str;
import in2test.util.StrCI;
import in2test.util.schema.SchemaReader;
import in2test.util.xml.XHIterator;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * This Strategy class takes care of building select clauses for values and
 * rows returned by the transformation. 
 * The main method is the generateSQL( ) method.
 */
public class ValuesOrRowsStrategy extends SQLGenerationStrategy {

	//--------------
	// Attributes
	//--------------
	private EnumSet scenary;

	public enum DiffScenary {DEFAULT, 
							ATTR_RELATED_IN_VK, 
							ATTR_NOT_RELATED}
	//--------------
	// Constructor
	//--------------
	public ValuesOrRowsStrategy(IDMRLProcessor processor){
		this.processor = processor;
		// checkDiffOperator only replaces this set with another one-element set, so it always
		// holds exactly one value. It starts each generateSQL call back at DEFAULT.
		this.scenary = EnumSet.of(DiffScenary.DEFAULT);
	}
	/**
	 * Checks whether the attribute of the entity takes part in some virtual
	 * foreign key (either as source or as target column).
	 */
	private boolean isPartOfVirtualKey(XNode entity, XNode attribute){
		boolean result = false;
		List virtualFKs = processor.getVirtualFKs();
		boolean success = false;
		for (int i = 0; i < virtualFKs.size( ) && !success; i++){
			IDMKey currentVirtualKey = (IDMKey)virtualFKs.get(i);
			// An entity matching fromTable is only checked against the from columns; the toTable
			// branch is not tried for that key. All name comparisons ignore case, and the search
			// stops at the first match.
			if (StrCI.equals(entity.firstChild( ).value( ), currentVirtualKey.fromTable)){
				for (int j = 0; j < currentVirtualKey.fromColumnNames.size( ); j++){
					if (StrCI.equals(attribute.firstChild( ).value( ), 
								     (String)currentVirtualKey.fromColumnNames.get(j))){
						result = true;
						success = true;
						break;
					}
				}
			} else if (StrCI.equals(entity.firstChild( ).value( ), currentVirtualKey.toTable)){
				for (int j = 0; j < currentVirtualKey.toColumnNames.size( ); j++){
					if (StrCI.equals(attribute.firstChild( ).value( ), 
								     (String)currentVirtualKey.toColumnNames.get(j))){
						result = true;
						success = true;
						break;
					}
				}
			}
		}
		return result;
	}
	/**
	 * Checks whether the attribute is part of the primary key of the
	 * entity table.
	 */
	private boolean isPartOfDBLevelPK(XNode entity, XNode attribute){
		boolean result = false;
		SchemaReader.Table table =
			this.processor.getSchema( ).readTable(entity.firstChild( ).value( ));
		List pkColumns = table.getKeyColumns( );
		for (int i = 0; i < pkColumns.size( ); i++){
			SchemaReader.Column currentPK = (SchemaReader.Column)pkColumns.get(i);
			if (StrCI.equals(currentPK.getColName( ), attribute.firstChild( ).value( ))){
				result = true;
				break;
			}
		}
		return result;
	}
	/**
	 * Identifies the scenary of the DIFFERENT TO operator used in the
	 * conditions of the rule.
	 */
	private void checkDiffOperator(XNode path, XNode ruleKind){
		this.scenary = EnumSet.of(DiffScenary.DEFAULT);
		// Search for the DIFFERENT TO operator in conditions
		XNode xnDecision = ruleKind.firstChild( );
		XIterator xiCondition = xnDecision.getIterator("condition", "", "");
		while (xiCondition.hasNext( )){
			XNode xnCurrentCondition = xiCondition.getNode( );
			if (this.isValuesCondition(xnCurrentCondition)){
				XNode xnLeft = xnCurrentCondition.firstChild( );
				XNode xnQuantifier = xnLeft.nextSibling( );
				XNode xnRight = xnQuantifier.nextSibling( );
				// Each DIFFERENT TO condition is checked on its own, and a later one that
				// identifies a scenary replaces what an earlier one set. Priority within a
				// condition: a virtual-key source against a primary-key target, then the reverse,
				// then use in path predicates.
				if (StrCI.equals(xnQuantifier.getAttribute("type"), "different")){
					// Check the scenary. It can be related with UI attributes that is part of 
					// virtual foreign keys among some other scenaries
					List sourceDiffAttributes = new ArrayList( );
					List targetDiffAttributes = new ArrayList( );
					IDMParser.getAllElementsByName(new XNodeList(xnLeft), 
													   "attribute", 
													    sourceDiffAttributes);
					IDMParser.getAllElementsByName(new XNodeList(xnRight), 
													   "attribute", 
													    targetDiffAttributes);
					// Smell at sourceDiffAttributes
					boolean scenaryIdentified = false;
					for (int i = 0; i < sourceDiffAttributes.size( ) && !scenaryIdentified; i++){
						XNode xnCurrentSourceDiffAttribute = (XNode)sourceDiffAttributes.get(i);
						XNode xnSourceEntity = this.processor.getPathEntityForAttribute(path, 
																	    	  xnCurrentSourceDiffAttribute);
						if (isPartOfVirtualKey(xnSourceEntity, xnCurrentSourceDiffAttribute)){
							// Search for targetDiffAttributes being part of DB Level PK
							for (int j = 0; j < targetDiffAttributes.size( ); j++){
								XNode xnCurrentTargetDiffAttribute = (XNode)targetDiffAttributes.get(j);
								XNode xnTargetEntity = this.processor.getPathEntityForAttribute(path, 
																	    	  xnCurrentTargetDiffAttribute);							
								if (isPartOfDBLevelPK(xnTargetEntity, xnCurrentTargetDiffAttribute)){
									this.scenary = EnumSet.of(DiffScenary.ATTR_RELATED_IN_VK);
									scenaryIdentified = true;
									break;
								}
							}
						}
					}
					// Smell at targetDiffAttributes
					for (int i = 0; i < targetDiffAttributes.size( ) && !scenaryIdentified; i++){
						XNode xnCurrentTargetDiffAttribute = (XNode)targetDiffAttributes.get(i);
						XNode xnTargetEntity = this.processor.getPathEntityForAttribute(path, 
																	    	  xnCurrentTargetDiffAttribute);							
						if (isPartOfVirtualKey(xnTargetEntity, xnCurrentTargetDiffAttribute)){
							// Search for sourceDiffAttributes being part of DB Level PK
							for (int j = 0; j < sourceDiffAttributes.size( ); j++){
								XNode xnCurrentSourceDiffAttribute = (XNode)sourceDiffAttributes.get(j);
								XNode xnSourceEntity = this.processor.getPathEntityForAttribute(path, 
																	    	  xnCurrentSourceDiffAttribute);
								if (isPartOfDBLevelPK(xnSourceEntity, xnCurrentSourceDiffAttribute)){
									this.scenary = EnumSet.of(DiffScenary.ATTR_RELATED_IN_VK);
									scenaryIdentified = true;
									break;
								}
							}
						}
					}					
					// Finally smell if some of the target or source attributes are used as predicates in path
					if (!scenaryIdentified){
						XIterator xiPredicates = path.getIterator("predicates", "", "");
						while (xiPredicates.hasNext( ) && !scenaryIdentified){
							XNode xnCurrent = xiPredicates.getNode( );
							List predicateAttributes = new ArrayList( );
							IDMParser.getAllElementsByName(new XNodeList(xnCurrent), 
															  "attribute", 
															   predicateAttributes);
							// Predicate attributes are matched by name only, case-insensitively,
							// whatever entity they belong to.
							for (int i = 0; i < sourceDiffAttributes.size( ) && !scenaryIdentified; i++){
								XNode xnCurrentSourceDiffAttribute = (XNode)sourceDiffAttributes.get(i);
								for (int j = 0; j < predicateAttributes.size( ); j++){
									XNode xnPredicateAttribute = (XNode)predicateAttributes.get(j);
									if (StrCI.equals(
											xnCurrentSourceDiffAttribute.firstChild( ).value( ), 
											xnPredicateAttribute.firstChild( ).value( ))){
										this.scenary = EnumSet.of(DiffScenary.ATTR_NOT_RELATED);
										scenaryIdentified = true;
										break;
									}
								}
							}
							for (int i = 0; i < targetDiffAttributes.size( ) && !scenaryIdentified; i++){
								XNode xnCurrentTargetDiffAttribute = (XNode)targetDiffAttributes.get(i);
								for (int j = 0; j < predicateAttributes.size( ); j++){
									XNode xnPredicateAttribute = (XNode)predicateAttributes.get(j);
									if (StrCI.equals(
											xnCurrentTargetDiffAttribute.firstChild( ).value( ), 
											xnPredicateAttribute.firstChild( ).value( ))){
										this.scenary = EnumSet.of(DiffScenary.ATTR_NOT_RELATED);
										scenaryIdentified = true;
										break;
									}
								}
							}							
						}
					}
				} 
			}
		}
	}
	//------------------
	// Public Methods
	//------------------
	/**
	 * Generates SQL queries to check values (columns) and rows returned by the 
	 * transformation.
	 * Follow this steps:
	 * 1.- Remove the RowsCondition nodes from a copy of the rule
	 * 2.- For the remaining values conditions (if they exist), build a
	 *     query for validating the values returned by the transformation
	 * 3.- For each RowsCondition build a query to validate the rows returned
	 *     by the transformation
	 * @param rule
	 * @return list of SQL clauses
	 * @throws In2testException
	 */
	@Override
	public List generateSQL(XNode rule){
		List sentences = new ArrayList( );
		// Check some requirements
		this.checkParenthesisMaxDepth(rule);
		this.checkLogicalConjunction(rule);
		// Retrieve main nodes
		XNode xnId = rule.firstChild( );
		XNode xnDescription = xnId.nextSibling( );
		XNode xnPath = xnDescription.nextSibling( );
		XNode xnRuleKind = xnPath.nextSibling( );
		// To consider what type of query should be built
		checkDiffOperator(xnPath, xnRuleKind);
		String from = null;
		// Build the FROM clause
		if (this.scenary.contains(DiffScenary.DEFAULT)){
			from = this.getSQLFromClause(xnPath, "", "");
		} else if (this.scenary.contains(DiffScenary.ATTR_RELATED_IN_VK)){
			from = this.getDiffSQLFromClause(xnPath, "", "");
		} else {
			throw new In2testException("ValuesOrRowsStrategy.generateSQL", 
									   "Not allowed to apply operator DIFFERENT TO on attributes used as predicates " + 
									   "in the definition of path");
		}
		// Clone source rule because removeRowConditions( ) modifies it
		XNode xnClonedRule = rule.cloneNode( );
		// Remove the RowsCondition nodes (which collect some interesting info. as well)
		XNodeList xlRowConditions = this.removeRowConditions(xnClonedRule);
		// Build query for values returned by the transformation
		this.buildQueryForValueConditions(xnClonedRule, from, sentences);
		// Build queries for rows (tuples)
		this.buildQueriesForRowConditions(xlRowConditions, from, sentences);
		// Check if some clause was generated
		if (sentences.size( ) == 0){
			throw new In2testException("ValuesOrRowsStrategy.generateSQL", 
					                   "Unable to generate any SQL statement for the business rule");
		}
		return sentences;
	}
	/**
	 * Removes the rows conditions (together with an adjacent logic operator)
	 * from the rule and returns them.
	 */
	private XNodeList removeRowConditions(XNode rule){
		XNodeList result = new XNodeList( );
		XNodeList xlTargets = new XNodeList( );
		XHIterator xhi = rule.getHIterator( );
		while (xhi.hasNext( )){
			if (xhi.getNode( ).isElement( ) && StrCI.equals(xhi.getNode( ).name( ), "condition")){
				if (isRowsCondition(xhi.getNode( ))){
					xlTargets.add(xhi.getNode( ));
				}
			}
		}
		// Targets are collected first and removed afterwards, so the tree is not changed while xhi
		// walks it.
		for (int i = 0; i < xlTargets.size( ); i++){
			XNode xnCurrent = xlTargets.get(i);
			XNode xnParent = xnCurrent.parentNode( );
			// The logic operator before the condition is dropped; only a condition with no
			// previous sibling loses the operator after it. Example: "A and R or B" becomes "A or
			// B", and "R and A" becomes "A". A lone condition removes nothing else.
			if (xnCurrent.previousSibling( ) != null){
				xnParent.removeChild(xnCurrent.previousSibling( ));
			} else if (xnCurrent.previousSibling( ) == null && xnCurrent.nextSibling( ) != null){
				xnParent.removeChild(xnCurrent.nextSibling( ));
			}
			result.add(xnCurrent);
			xnParent.removeChild(xnCurrent);
		}
		return result;
	}
	/**
	 * Builds the query that checks the values returned by the transformation
	 * and adds it to the sentences.
	 */
	private void buildQueryForValueConditions(XNode rule, 
			                                  String from, 
			                                  List sentences){
		List wherePredicates = new ArrayList( );
		XNode xnPath = getPathNode(rule);
		XNode xnDecision = getDecisionNode(rule);
		XHIterator xhiCondition = xnDecision.getHIterator( );
		while (xhiCondition.hasNext( )){
			if (!xhiCondition.getNode( ).isElement( )){
				continue;
			}
			if (this.isLogicOperator(xhiCondition.getNode( ))){
				// To consider logic operators while building the where clause
				wherePredicates.add(xhiCondition.getNode( ).getAttribute("type"));
			} else if (this.isValuesCondition(xhiCondition.getNode( ))){
				XNode xnLeft = xhiCondition.getNode( ).firstChild( );
				XNode xnQuantifier = xnLeft.nextSibling( );
				XNode xnRight = xnQuantifier.nextSibling( );
				String predicate = "";
				// In the virtual-key scenary the original comparison is replaced. Only attributes
				// missing from the UI level schema produce a predicate; the rest add an empty
				// string.
				if (this.scenary.contains(DiffScenary.ATTR_RELATED_IN_VK)){
					// If the attribute is not present on UI level, a special case 
					// predicate must be build. Otherwise, the predicate stays empty
					if (this.processor.getParser( ).
							existsOnUILevelSchema(xnRight.firstChild( ).firstChild( ).nextSibling( )
													     .firstChild( ).value(), 
							      			      xnRight.firstChild( ).firstChild( ).value( )) == null){
						predicate = getNullPredicate(xnPath, xnRight);
					}
				} else {
					// Build the predicate for this condition
					predicate = getPredicate(xnLeft, 
										     xnQuantifier, 
											 xnRight, 
											 "", 
											 "");
				}
				// Add this predicate to predicate list
				wherePredicates.add(predicate);
			}
		}
		// If some predicate condition is found, build the query
		if (wherePredicates.size( ) > 0){
			StringBuffer sqlSelect = new StringBuffer( );
			sqlSelect.append("select *");
			sqlSelect.append("\r\n");
			sqlSelect.append(from);
			sqlSelect.append("\r\n");
			StringBuffer predicates = new StringBuffer( );
			// Operators are padded with spaces and predicates appended as they are. Example: ["a =
			// 1", "and", "b = 2"] gives "a = 1 and b = 2". An operator is left out unless a predicate
			// stands on each side of it, so ["", "and", ""] gives "".
			for (int i = 0; i < wherePredicates.size( ); i++){
				if (StrCI.equals((String)wherePredicates.get(i), "or")
						|| StrCI.equals((String)wherePredicates.get(i), "and")){
					if (predicates.length( ) > 0 && i + 1 < wherePredicates.size( )
							&& ((String)wherePredicates.get(i + 1)).length( ) > 0){
						predicates.append(" ");
						predicates.append(wherePredicates.get(i));
						predicates.append(" ");
					}
				} else {
					predicates.append(wherePredicates.get(i));
				}
			}
			// When every predicate is empty the query has no where clause and returns all rows of
			// the from clause.
			if (predicates.toString( ).length( ) > 0){
				sqlSelect.append("where " + predicates.toString( ));
			}
			XNode xnTransformation = XNode.newDocument("<transformation></transformation>");
			xnTransformation.setAttribute("type", "values");
			xnTransformation.setInnerText(sqlSelect.toString( ));
			sentences.add(xnTransformation.toString( ));
		}
	}
	/**
	 * Builds one query per rows condition (grouped by the master table
	 * primary key) and adds the new ones to the sentences.
	 */
	private void buildQueriesForRowConditions(XNodeList conditions, 
			                                  String from, 
			                                  List sentences){
		for (int i = 0; i < conditions.size( ); i++){
			XNode xnCurrent = conditions.get(i);
			StringBuffer sqlHave = new StringBuffer( );
			// The first child names the master table, and the second holds the quantification used
			// for the having clause.
			XNode master = xnCurrent.firstChild( );
			XNode quantification = master.nextSibling( );
			// Select clause
			sqlHave.append("select ");
			SchemaReader.Table masterTable =
					this.processor.getSchema( ).readTable(
							master.firstChild( ).firstChild( ).value( ));			
			List pkColumns = masterTable.getKeyColumns( );
			List pkColumnsNames = new ArrayList( );
			for (int j = 0; j < pkColumns.size( ); j++){
				SchemaReader.Column currentColumn = (SchemaReader.Column)pkColumns.get(j);
				// Key columns are qualified with the table name and later lowercased. Example:
				// table Orders with key Id gives "orders.id". The same list is used for both
				// select and group by, so both always match.
				pkColumnsNames.add(masterTable.getName( ) + "." + currentColumn.getColName( )); 
			}
			sqlHave.append(Str.listToString(pkColumnsNames, ",").toLowerCase( ));
			// From clause
			sqlHave.append("\r\n");
			sqlHave.append(from);
			// Group by clause
			sqlHave.append("\r\n");
			sqlHave.append("group by ");
			sqlHave.append(Str.listToString(pkColumnsNames, ",").toLowerCase( ));
			// Having clause
			sqlHave.append("\r\n");
			sqlHave.append(getHaving(quantification, "", ""));
			// Create the transformation node and add it to return list
			XNode xnTransformation = XNode.newDocument("<transformation></transformation>");
			xnTransformation.setAttribute("type", "rows");
			xnTransformation.setInnerText(sqlHave.toString( ));
			// The serialized node is compared case-insensitively, so rows conditions yielding the
			// same query add a single sentence.
			if (!StrCI.isIn(xnTransformation.toString( ), sentences)){
				sentences.add(xnTransformation.toString( ));
			}
		}
	}	
	/**
	 * Builds the FROM clause used in the DIFFERENT TO scenary related
	 * with virtual keys.
	 */
	protected String getDiffSQLFromClause(XNode path, String aliasTarget, String alias){
		StringBuffer result = new StringBuffer( );
		result.append("from ");
		result.append(buildDiffJoinsForPathEntities(path, aliasTarget, alias));
		return result.toString( );
	}	
	/**
	 * Builds the joins among the path entities, using LEFT joins for
	 * entities that are not on UI level.
	 */
	protected String buildDiffJoinsForPathEntities(XNode path, String aliasTarget, String alias){
		StringBuffer result = new StringBuffer( );
		// Initialize iterator, getting the first predicate element
		XIterator xiPredicates = path.getIterator("predicates", "", "");
		boolean singleEntityPath = true;
		boolean firstPass = true;
		boolean includeLeft = true;
		// Consider duplicated path entities
		List duplicates = this.processor.getDuplicatedPathEntities(path);
		// Consider fake path entities
		List fakes = this.processor.getFakeEntities(path);
		// Check if pivot belongs to UI level
		boolean pivotBelongsToUILevel;
		// The pivot is the first entity of the path. When it is on UI level, the test case to
		// pivot joins come first, and the first predicate then leaves out its left entity so the
		// pivot is not joined twice.
		if (pivotBelongsToUILevel = (this.processor.getParser( ).
				existsOnUILevelSchema(path.firstChild( ).nextSibling( ).
				firstChild( ).value( ), "") != null)){
			result.append(buildJoinsBetweenTestCaseAndPivot(path, aliasTarget, alias));
		}
		while (xiPredicates.hasNext( )){
			String innerType = "INNER";
			singleEntityPath = false;
			XNode xnPredicates = xiPredicates.getNode( );
			// Retrieve both source and target entities
			XNode xnLeftEntity = xnPredicates.previousSibling( );
			XNode xnRightEntity = xnPredicates.nextSibling( );
			// Just first pass include left entity
			if (firstPass){
				if (pivotBelongsToUILevel){
					includeLeft = false;
				}
				firstPass = false;
			} else {
				includeLeft = false;
			}
			if (xnPredicates.childCount( ) == 0){
				// No argument predicate case
				if (!StrCI.isIn(xnRightEntity.firstChild( ).value( ), duplicates)
					 && !StrCI.isIn(xnRightEntity.firstChild( ).value( ), fakes)){
					// Entities not on UI level are joined with a LEFT join
					if (this.processor.getParser( ).
							existsOnUILevelSchema(xnRightEntity.firstChild( ).value( ), "") == null){
						innerType = "LEFT";
					}
					result.append(buildOnCondition(xnLeftEntity, 
												   xnRightEntity, 
												   includeLeft,
												   innerType,
												   aliasTarget,
												   alias));
				}
			} else {
				// Attribute argument case
				if (this.processor.getParser( ).
						existsOnUILevelSchema(xnRightEntity.firstChild( ).value( ), "") == null){
					innerType = "LEFT";
				}
				result.append(buildOnConditionForAttributes(xnLeftEntity, 
						                                    xnPredicates, 
						                                    xnRightEntity, 
						                                    includeLeft,
						                                    innerType,
						                                    aliasTarget,
						                                    alias));
			}
		}
		// Validate singleEntity condition
		if (!pivotBelongsToUILevel && singleEntityPath){
			// Read the from clause as the first entity of path
			XNode entity = path.firstChild( ).nextSibling( ).firstChild( );
			result.append(entity.value( ));
		} 
		// The whole join text is lowercased, including any alias passed in.
		return result.toString( ).toLowerCase( );
	}
	/**
	 * Builds an "is null" predicate on the key column of the nearest previous
	 * path entity that is not on UI level, following the foreign keys from
	 * the target attribute.
	 */
	protected String getNullPredicate(XNode path, XNode target){
		StringBuffer result = new StringBuffer( );
		boolean existDBEntity = false;
		// Retrieve a target attribute 
		XNodeList xlNodes = new XNodeList(target);
		List targetAttributes = new ArrayList( );
		IDMParser.getAllElementsByName(xlNodes, 
									   "attribute", 
				                       targetAttributes);
		// Exactly one attribute must appear in the target operand; none or several raise an
		// exception.
		if (targetAttributes.size( ) != 1){
			throw new In2testException("ValuesOrRowsStrategy.getNullPredicate", 
					                   "Unable to determine target attribute");
		}
		XNode xnTargetAttribute = (XNode)targetAttributes.get(0);
		// Get the target entity for the target atribute
		XNode xnTargetEntity = this.processor.getPathEntityForAttribute(path, xnTargetAttribute);
		// Consider physical foreign keys from xnTargetAttribute (starting in an iterative way)
		// Search for entities just to the left of Target entity
		XNode xnCurrentEntity = xnTargetEntity;
		XNode xnPreviousEntity = null;
		// Entities and predicates alternate among the path children, so the previous entity is two
		// siblings back. When the target is the first entity the loop never runs, and the method
		// ends in the "No entity found" exception.
		if (xnTargetEntity.previousSibling( ) != null){
			xnPreviousEntity = xnTargetEntity.previousSibling( ).previousSibling( );
		}
		String currentTargetAttribute = xnTargetAttribute.firstChild( ).value( );
		SchemaReader.Column currentKeyColumn = null;
		SchemaReader.Column previousKeyColumn = null;
		// Walks the path leftwards, from the target entity towards the pivot. At each step it
		// finds the previous table's foreign key pointing at the current column whose source
		// column is also in the previous table's primary key. It stops at the first previous
		// entity not on UI level. Example: for path A, B, C with target C.x, B on UI level and A
		// not, B's key column b1 references x, then A's key column a1 references b1, and the
		// result is "a1 is null".
		while (xnPreviousEntity != null){
			currentKeyColumn = null;
			previousKeyColumn = null;
			// Get tables for current and previous path entities
			SchemaReader.Table currentTable = 
				this.processor.getSchema( ).readTable(
						xnCurrentEntity.firstChild( ).value( ));
			SchemaReader.Table previousTable = 
				this.processor.getSchema( ).readTable(
							xnPreviousEntity.firstChild( ).value( ));
			// Search for the column of the current table matching the current target attribute
			List currentColumns = currentTable.getColumns( );
			for (int i = 0; i < currentColumns.size( ); i++){
				if (StrCI.equals(((SchemaReader.Column)currentColumns.get(i)).getColName( ), 
								 currentTargetAttribute)){
					currentKeyColumn = (SchemaReader.Column)currentColumns.get(i);
					break;
				}
			}
			// Every table walked must have a column named like the attribute being followed, or
			// generation fails here.
			if (currentKeyColumn == null){
				throw new In2testException("ValuesOrRowsStrategy.getNullPredicate", 
				 		 "Failed to set value currentKeyColumn");
			}
			// Search for a foreign key of the previous table pointing to currentKeyColumn
			// whose source column is part of the previous table primary key
			List previousFKs = previousTable.getFKs( );
			List previousPKs = previousTable.getKeyColumns( );
			for (int i = 0; i < previousFKs.size( ); i++){
				SchemaReader.ForeignKey currentFK = (SchemaReader.ForeignKey)previousFKs.get(i);
				for (int ii = 0; ii < currentFK.getToColumnNames( ).size( ); ii++){
					if (StrCI.equals(currentFK.getToColumnNames( ).get(ii), 
									 currentKeyColumn.getColName( ))){
						for (int iii = 0; iii < previousPKs.size( ); iii++){
							SchemaReader.Column currentColumn = (SchemaReader.Column)previousPKs.get(iii);
							if (StrCI.equals(currentColumn.getColName( ), 
								    currentFK.getFromColumnNames( ).get(ii))){
								previousKeyColumn = currentColumn;
								break;
							}
						}
					}
					if (previousKeyColumn != null){
						break;
					}
				}
				if (previousKeyColumn != null){
					break;
				}
			}		
			if (previousKeyColumn == null){		
				throw new In2testException("ValuesOrRowsStrategy.getNullPredicate", 
										   "Failed to set value previousKeyColumn");					
			}
			// Analyze if previous entity is on UI level. If it does not the algorithm should stop
			if (this.processor.getParser( ).
					existsOnUILevelSchema(xnPreviousEntity.firstChild( ).value( ), "") == null){
				// Means that we already have the column we need for the predicate
				existDBEntity = true;
				break;
			}
			// The previous entity exists on UI level.
			// Move the pointers for next iteration if necessary
			currentTargetAttribute = previousKeyColumn.getColName( );
			xnCurrentEntity = xnPreviousEntity;
			if (xnPreviousEntity.previousSibling( ) != null){
				xnPreviousEntity = xnPreviousEntity.previousSibling( ).previousSibling( );				
			} else {
				xnPreviousEntity = null;
			}
		}
		if (!existDBEntity){
			throw new In2testException("ValuesOrRowsStrategy.getNullPredicate", 
					                   "No entity found in the path belonging to DB Level");
		}
		// The column is returned unqualified and lowercased, with no table prefix.
		result.append(previousKeyColumn.getColName( ).toLowerCase( ));
		result.append(" is null");
		return result.toString( );
	}
}
