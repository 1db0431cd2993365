/*
 * Lazily creates one shared factory and, on first use, one QueryGenerator chosen by the "DBName"
 * persistence setting. Both lookups lock on the class object, so concurrent first calls build only
 * one instance of each.
 */
package com.calvodex.ads.fw.anomalydetection.querygenerator;

import com.adventnet.persistence.PersistenceInitializer;

public class QueryGeneratorFactory
{
    private static QueryGeneratorFactory instance;
    private QueryGenerator queryGenerator;

    private QueryGeneratorFactory() {
        this.queryGenerator = null;
    }

    public static QueryGeneratorFactory getInstance() {
        synchronized (QueryGeneratorFactory.class) {
            if (QueryGeneratorFactory.instance == null) {
                QueryGeneratorFactory.instance = new QueryGeneratorFactory();
            }
        }
        return QueryGeneratorFactory.instance;
    }

    public QueryGenerator getQueryGenerator() {
        synchronized (QueryGeneratorFactory.class) {
            if (this.queryGenerator == null) {
                final String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
                // The match ignores case. Any other name leaves the field null, so null is
                // returned and the lookup runs again on the next call; a null setting throws here.
                if (dbServerName.equalsIgnoreCase("postgres")) {
                    this.queryGenerator = new PostGreSQLQueryGenerator();
                }
                else if (dbServerName.equalsIgnoreCase("mssql")) {
                    this.queryGenerator = new MSSQLQueryGenerator();
                }
            }
        }
        return this.queryGenerator;
    }
}
