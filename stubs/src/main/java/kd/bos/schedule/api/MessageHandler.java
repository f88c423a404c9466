// Stand-in for the host platform: what a task answers messages sent to it with (the stand-in sends none).
package kd.bos.schedule.api;

public interface MessageHandler {
}
