/*
 * Mutable record of a foreign key from fromTable to toTable, whose column lists are parallel:
 * entry i of fromColumnNames references entry i of toColumnNames.
 */
package in2test.dbg.idm;

import java.util.List;

public class IDMKey {
    public String name;
    public List fromColumnNames;
    public String fromTable;
    public List toColumnNames;
    public String toTable;
    public boolean isVirtual;

    public IDMKey(String name, List fromColumnNames, String fromTable, List toColumnNames, String toTable) {
        this.name = name;
        this.fromColumnNames = fromColumnNames;
        this.fromTable = fromTable;
        this.toColumnNames = toColumnNames;
        this.toTable = toTable;
        // Every key starts non-virtual until set otherwise.
        isVirtual = false;
    }
}
