package welvedor.upload;

/**
 * Holds no state or behaviour; nothing in these files reads or creates it.
 */
public class UploadSettings
{
}
