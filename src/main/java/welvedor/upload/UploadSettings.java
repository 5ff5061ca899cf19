/*
 * Declares an empty class with no fields or methods, only the default constructor.
 */
package welvedor.upload;

public class UploadSettings
{
}
