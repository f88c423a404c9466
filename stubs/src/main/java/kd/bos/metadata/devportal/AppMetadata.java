// Stand-in for the host platform: the metadata of an app.
package kd.bos.metadata.devportal;

public class AppMetadata {
}
