/*
 * Declares an empty public class with no fields or methods, so it holds no state.
 */
package au.com.cylalio.flow.activiti

public class ProcessImageService {

}
