package kd.epm.eb.common.centralapproval;

public enum AppRecordColType {
    MEASURE;
}
