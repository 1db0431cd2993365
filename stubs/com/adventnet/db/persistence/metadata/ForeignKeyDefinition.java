// Stand-in for the framework's foreign key definition: slave (referencing) columns of slave table to master columns of master table.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements Cloneable {
    private String name;
    private String masterTableName;
    private String slaveTableName;
    private List<String> slaveColumns = new ArrayList<>();
    private List<String> masterColumns = new ArrayList<>();
    private String onDelete;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public void setSlaveTableName(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }

    public void addReference(String slaveColumn, String masterColumn) {
        slaveColumns.add(slaveColumn);
        masterColumns.add(masterColumn);
    }

    public List<String> getSlaveColumns() {
        return slaveColumns;
    }

    public List<String> getMasterColumns() {
        return masterColumns;
    }

    /** CASCADE, SET NULL, SET DEFAULT, RESTRICT, or null for no action. */
    public String getOnDelete() {
        return onDelete;
    }

    public void setOnDelete(String onDelete) {
        this.onDelete = onDelete;
    }

    @Override
    public Object clone() {
        try {
            ForeignKeyDefinition copy = (ForeignKeyDefinition) super.clone();
            copy.slaveColumns = new ArrayList<>(slaveColumns);
            copy.masterColumns = new ArrayList<>(masterColumns);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
