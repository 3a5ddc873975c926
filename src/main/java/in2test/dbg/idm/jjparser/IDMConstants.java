/*
 * Numbers the IDM lexer's token kinds and gives each kind a display string in tokenImage, indexed
 * by kind number. IDMParser uses both to build error messages, comparing token kinds with EOF and
 * looking up images for expected and encountered tokens. The kinds run from EOF through SQL
 * keywords, IDM-specific keywords and pattern tokens. After that come operator and punctuation
 * images that have no named constant here.
 */
package in2test.dbg.idm.jjparser;

public interface IDMConstants {

  /**
   * EOF must stay 0 because tokenImage[0] is "<EOF>". Kinds 1 to 4, the whitespace images, have no
   * named constant.
   */
  int EOF = 0;
  /**
   * Each keyword constant equals the index of its image. For example, K_SELECT is 41 and
   * tokenImage[41] is "\"SELECT\"". Renumbering one constant without its image breaks error
   * messages.
   */
  int K_ALL = 5;
  int K_AND = 6;
  int K_ANY = 7;
  int K_AS = 8;
  int K_ASC = 9;
  int K_BETWEEN = 10;
  int K_BY = 11;
  int K_CASE = 12;
  int K_CAST = 13;
  int K_DESC = 14;
  int K_DISTINCT = 15;
  int K_ELSE = 16;
  int K_ELSIF = 17;
  int K_END = 18;
  int K_ESCAPE = 19;
  int K_EXISTS = 20;
  int K_FOR = 21;
  int K_FROM = 22;
  int K_FULL = 23;
  int K_GROUP = 24;
  int K_HAVING = 25;
  int K_IN = 26;
  int K_INNER = 27;
  int K_IS = 28;
  int K_LEFT = 29;
  int K_LIKE = 30;
  int K_NATURAL = 31;
  int K_NOT = 32;
  int K_NULL = 33;
  int K_OF = 34;
  int K_ON = 35;
  int K_OR = 36;
  int K_ORDER = 37;
  int K_OVER = 38;
  int K_PARTITION = 39;
  int K_RIGHT = 40;
  int K_SELECT = 41;
  int K_SET = 42;
  int K_SIBLINGS = 43;
  int K_THEN = 44;
  int K_TO = 45;
  int K_UNION = 46;
  int K_USING = 47;
  int K_VALUES = 48;
  int K_WHEN = 49;
  int K_WHERE = 50;
  int K_CREATE = 51;
  int K_VIEW = 52;
  int K_CROSS = 53;
  int K_OUTER = 54;
  int K_JOIN = 55;
  int K_SOME = 56;
  int K_MUTACROSS = 57;
  int K_MUTAON = 58;
  int K_COUNT = 59;
  int K_SUM = 60;
  int K_AVG = 61;
  int K_MIN = 62;
  int K_MAX = 63;
  int K_COALESCE = 64;
  int K_NULLIF = 65;
  int K_IFNULL = 66;
  int K_NVL = 67;
  int K_ABS = 68;
  int K_ROUND = 69;
  int K_CONVERT = 70;
  int K_SUBSTRING = 71;
  int K_SUBSTR = 72;
  int K_DATE = 73;
  int K_TIME = 74;
  int K_TIMESTAMP = 75;
  int K_DATETIME = 76;
  int K_INTERVAL = 77;
  int K_YEAR = 78;
  int K_MONTH = 79;
  int K_DAY = 80;
  int K_HOUR = 81;
  int K_MINUTE = 82;
  int K_SECOND = 83;
  int K_EXTRACT = 84;
  int K_TRUE = 85;
  int K_TOP = 86;
  int K_ALTER = 87;
  int K_ENTITY = 88;
  int K_EXTENDS = 89;
  int K_MODIFY = 90;
  int K_KEY = 91;
  int K_REFERENCES = 92;
  int K_TEST = 93;
  int K_ASSIGNMENT = 94;
  /**
   * Unlike its quoted neighbours, K_DIRECTION's image is "<K_DIRECTION>", a named pattern rather
   * than literal text.
   */
  int K_DIRECTION = 95;
  int K_INPUT = 96;
  int K_OUTPUT = 97;
  /**
   * The literal text for this kind is INOUT, not the constant's name.
   */
  int K_INPUTOUTPUT = 98;
  int K_PATH = 99;
  int K_FRAME = 100;
  /**
   * The images for these three kinds are "[", "]" and "///".
   */
  int K_PATHSEPARATOR_OPEN = 101;
  int K_PATHSEPARATOR_CLOSE = 102;
  int K_FRAMESEPARATOR = 103;
  int K_BE = 104;
  int K_IF = 105;
  int K_AT = 106;
  int K_HAS = 107;
  int K_HAVE = 108;
  int K_EACH = 109;
  int K_MUST = 110;
  int K_MOST = 111;
  int K_LEAST = 112;
  int K_EXACTLY = 113;
  int K_DIFFERENT = 114;
  int K_RELATED = 115;
  int K_ERROR = 116;
  int K_ACTION = 117;
  /**
   * Kinds 118 to 128 are pattern tokens, so their images are angle-bracketed names rather than
   * literal text.
   */
  int S_NUMBER = 118;
  int FLOAT = 119;
  int INTEGER = 120;
  int DIGIT = 121;
  int LINE_COMMENT = 122;
  int MULTI_LINE_COMMENT = 123;
  int S_IDENTIFIER = 124;
  int LETTER = 125;
  int SPECIAL_CHARS = 126;
  int S_BIND = 127;
  int S_CHAR_LITERAL = 128;

  /**
   * DEFAULT names a lexer state, not a token kind. Its 0 is unrelated to EOF's.
   */
  int DEFAULT = 0;

  /**
   * Literal tokens keep their surrounding double quotes inside each string, so an entry's first
   * character is a quote unless it is an angle-bracketed pattern. Entries from index 129 on cover
   * operators and punctuation such as "(", ".eq." and "^".
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\r\"",
    "\"\\n\"",
    "\"ALL\"",
    "\"AND\"",
    "\"ANY\"",
    "\"AS\"",
    "\"ASC\"",
    "\"BETWEEN\"",
    "\"BY\"",
    "\"CASE\"",
    "\"CAST\"",
    "\"DESC\"",
    "\"DISTINCT\"",
    "\"ELSE\"",
    "\"ELSIF\"",
    "\"END\"",
    "\"ESCAPE\"",
    "\"EXISTS\"",
    "\"FOR\"",
    "\"FROM\"",
    "\"FULL\"",
    "\"GROUP\"",
    "\"HAVING\"",
    "\"IN\"",
    "\"INNER\"",
    "\"IS\"",
    "\"LEFT\"",
    "\"LIKE\"",
    "\"NATURAL\"",
    "\"NOT\"",
    "\"NULL\"",
    "\"OF\"",
    "\"ON\"",
    "\"OR\"",
    "\"ORDER\"",
    "\"OVER\"",
    "\"PARTITION\"",
    "\"RIGHT\"",
    "\"SELECT\"",
    "\"SET\"",
    "\"SIBLINGS\"",
    "\"THEN\"",
    "\"TO\"",
    "\"UNION\"",
    "\"USING\"",
    "\"VALUES\"",
    "\"WHEN\"",
    "\"WHERE\"",
    "\"CREATE\"",
    "\"VIEW\"",
    "\"CROSS\"",
    "\"OUTER\"",
    "\"JOIN\"",
    "\"SOME\"",
    "\"MUTACROSS\"",
    "\"MUTAON\"",
    "\"COUNT\"",
    "\"SUM\"",
    "\"AVG\"",
    "\"MIN\"",
    "\"MAX\"",
    "\"COALESCE\"",
    "\"NULLIF\"",
    "\"IFNULL\"",
    "\"NVL\"",
    "\"ABS\"",
    "\"ROUND\"",
    "\"CONVERT\"",
    "\"SUBSTRING\"",
    "\"SUBSTR\"",
    "\"DATE\"",
    "\"TIME\"",
    "\"TIMESTAMP\"",
    "\"DATETIME\"",
    "\"INTERVAL\"",
    "\"YEAR\"",
    "\"MONTH\"",
    "\"DAY\"",
    "\"HOUR\"",
    "\"MINUTE\"",
    "\"SECOND\"",
    "\"EXTRACT\"",
    "\"TRUE\"",
    "\"TOP\"",
    "\"ALTER\"",
    "\"ENTITY\"",
    "\"EXTENDS\"",
    "\"MODIFY\"",
    "\"KEY\"",
    "\"REFERENCES\"",
    "\"TEST\"",
    "\"ASSIGNMENT\"",
    "<K_DIRECTION>",
    "\"INPUT\"",
    "\"OUTPUT\"",
    "\"INOUT\"",
    "\"PATH\"",
    "\"FRAME\"",
    "\"[\"",
    "\"]\"",
    "\"///\"",
    "\"BE\"",
    "\"IF\"",
    "\"AT\"",
    "\"HAS\"",
    "\"HAVE\"",
    "\"EACH\"",
    "\"MUST\"",
    "\"MOST\"",
    "\"LEAST\"",
    "\"EXACTLY\"",
    "\"DIFFERENT\"",
    "\"RELATED\"",
    "\"ERROR\"",
    "\"ACTION\"",
    "<S_NUMBER>",
    "<FLOAT>",
    "<INTEGER>",
    "<DIGIT>",
    "<LINE_COMMENT>",
    "<MULTI_LINE_COMMENT>",
    "<S_IDENTIFIER>",
    "<LETTER>",
    "<SPECIAL_CHARS>",
    "<S_BIND>",
    "<S_CHAR_LITERAL>",
    "\"(\"",
    "\",\"",
    "\")\"",
    "\";\"",
    "\".\"",
    "\"=\"",
    "\"!\"",
    "\">\"",
    "\"<\"",
    "\".eq.\"",
    "\".ne.\"",
    "\".ge.\"",
    "\".gt.\"",
    "\".le.\"",
    "\".lt.\"",
    "\"*\"",
    "\".*\"",
    "\". *\"",
    "\"*=\"",
    "\"=*\"",
    "\"+\"",
    "\"-\"",
    "\"||\"",
    "\"/\"",
    "\"%\"",
    "\"=>\"",
    "\"{\"",
    "\"}\"",
    "\"<>\"",
    "\">=\"",
    "\"<=\"",
    "\"^\"",
  };

}
