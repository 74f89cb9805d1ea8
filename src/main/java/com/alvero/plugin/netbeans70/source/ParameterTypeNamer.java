/*
 * Supplies the SignatureMatcher used by findMethod with parameter type names, each the parameter's
 * declared type as printed by TypeMirror.toString, such as int or java.lang.String.
 */
package com.alvero.plugin.netbeans70.source;

import javax.lang.model.element.VariableElement;

final class ParameterTypeNamer extends com.alvero.ideplugin.SignatureMatcher<Object>
{
  public ParameterTypeNamer()
  {
  }
  
  protected String getTypeName(VariableElement objectType)
  {
    if (objectType == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    String result = objectType.asType().toString();
    if (result == null) throw new IllegalStateException("Method must not return null"); 
    return result;
  }
  
  @Override
  protected String describe(Object type)
  {
    if (type == null) throw new IllegalArgumentException("Parameter 1 must not be null"); 
    // Every object described here must be a VariableElement; anything else fails the cast.
    String result = getTypeName((VariableElement)type);
    if (result == null) throw new IllegalStateException("Method must not return null"); 
    return result;
  }
}
