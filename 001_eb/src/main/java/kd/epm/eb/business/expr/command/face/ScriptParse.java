/*
 * parse builds OLAP commands that getCommands returns; when hasExecute is true, ScriptCommand
 * calls execute instead of reading commands.
 */
package kd.epm.eb.business.expr.command.face;

import java.util.List;

import kd.bos.olap.dataSources.CommandInfo;

public interface ScriptParse
{
    /**
     * 翻译成olap script command
     */
    void parse();

    /**
     * 获取翻译后的commands
     * @return
     */
    List<CommandInfo> getCommands();

    public boolean hasExecute();
    public void execute();
}
