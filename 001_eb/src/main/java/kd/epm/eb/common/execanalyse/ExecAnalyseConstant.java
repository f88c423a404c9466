package kd.epm.eb.common.execanalyse;

public final class ExecAnalyseConstant {
    public static final String canClickRows = "canclickrows";
}
