// Stand-in for the framework's column definition (data type as CHAR / INTEGER / BIGINT / BOOLEAN / DOUBLE ...).
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {
    private String columnName;
    private String description;
    private String dataType;
    private int maxLength = -1;
    private boolean nullable = true;
    private UniqueValueGeneration uniqueValueGeneration;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** -1 when the type has no length. */
    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    /** null when the column's values are not generated. */
    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }

    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }
}
