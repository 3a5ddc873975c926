package in2test.dbg.idm.jjparser;

/**
	 Class used to represent stretches of text, and to provide
	 functionality for printing them to StringBuffers.
	 
	 The reason for existence of this class, instead or representing 
	 stretches of text as simple Strings, is that this gives the
	 possibility of tapping into the tokenizer for useful information.
   */

class TokenList
{
  private Token head, tail;
	  
  TokenList(Token head, Token tail)
    {
      this.head = head;
      this.tail = tail;
    }

  /**
   * specialToken links point backwards, so recursing first prints the earliest special token in
   * the chain.
   */
  private void printSpecialTokens(StringBuffer ps, Token st)
    {
      if (st != null)
		{
		  printSpecialTokens(ps, st.specialToken);
		  ps.append(st.image);
		}
    }

  /**
   * Covers head through tail inclusive; tail must be reachable from head by next. Returns the
   * whole buffer, including any text appended earlier.
   */
  String printWithSpecials(StringBuffer ps )
    {
      Token p;
      for (p = head; p != tail; p = p.next) 
		{
		  printSpecialTokens(ps, p.specialToken);
		  ps.append(p.image);
		}
      printSpecialTokens(ps, p.specialToken);
      ps.append(p.image);
      return ps.toString();
    }

  /**
   * Same stretch without the special tokens attached to each token.
   */
  String print(StringBuffer ps )
    {
      Token p;
      for (p = head; p != tail; p = p.next) 
		{
		  ps.append(p.image);
		}
      ps.append(p.image);
      return ps.toString();
    }

}
