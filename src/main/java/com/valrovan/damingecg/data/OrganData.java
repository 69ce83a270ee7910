/*
 * Holds an organ name, an id string and a list of scan flags, each with a getter and setter.
 */
package com.valrovan.damingecg.data;

import java.util.List;

public class OrganData {

    private String       name;
    private List<String> scanFlag;
    private String       organId;

    public OrganData(String name,List<String> scanFlag,String organId){
        this.name = name;
        // The list reference is kept as given, so later changes the caller makes to it show
        // through getScanFlag.
        this.scanFlag = scanFlag;
        this.organId = organId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getScanFlag() {
        return scanFlag;
    }

    public void setScanFlag(List<String> scanFlag) {
        this.scanFlag = scanFlag;
    }

    public String getOrganId() {
        return organId;
    }

    public void setOrganId(String organId) {
        this.organId = organId;
    }
}
