// Stand-in for the framework's generated-value settings of a column (an identity/serial column on PostgreSQL).
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration {
    private String generatorName;
    private String nameColumn;

    public String getGeneratorName() {
        return generatorName;
    }

    public void setGeneratorName(String generatorName) {
        this.generatorName = generatorName;
    }

    public String getNameColumn() {
        return nameColumn;
    }

    public void setNameColumn(String nameColumn) {
        this.nameColumn = nameColumn;
    }
}
