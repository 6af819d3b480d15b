package localutils.filessytem.mount;

/*
 * One mounted file system: the device (src) and where it is mounted (dst).
 */
public class MountElement
{
    private final String ClassName = "MountElement";
    public String src = "";
    public String dst = "";

    public MountElement(String fSrc, String fDst) { src=fSrc; dst=fDst; }
}
