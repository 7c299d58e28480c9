/*
 * Supplies one shared instance of the OperBaseShareInfo operations, created on first getInstance
 * call and pointed at tb_coproject_info through getTableName.
 */
package com.nd.android.note.atomoperation;

/**
 * 协作日志关系信息操作
 */
public class OperCoproject extends OperBaseShareInfo {
    public static final String table_name = "tb_coproject_info";
    private static OperCoproject mInstance = null;
    
    private OperCoproject() {
    }
    
    public static OperCoproject getInstance() {
        if( mInstance == null )
            mInstance = new OperCoproject();
        return mInstance;
    }
    
    @Override
    protected String getTableName() {
        return table_name;
    }
}
