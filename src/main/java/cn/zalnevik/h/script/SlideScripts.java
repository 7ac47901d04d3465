/*
 * Provides a script that, on each touch, decides whether the touched element can scroll sideways
 * on its own and reports the result to native code through meta.setSlide. The initial on/off state
 * comes from AppSettings and is filled into the script's trailing %s.
 */
package cn.zalnevik.h.script;

import cn.zalnevik.h.settings.AppSettings;

/**
 * 滑屏检测脚本
 */
public class SlideScripts {
	private static SlideScripts instance;
	/**
	 * Each touchstart stores its target in metaTarget and returns if metaSlide is false. Otherwise
	 * metaCheckSlide stops at once when the element already has a nonzero scrollLeft, then climbs
	 * offsetParents. metaSetSlide requires the class name to contain none of "slide", "scroll" or
	 * "slip", and requires the element's right edge to lie within the document scrollWidth.
	 * meta.setSlide(true) is called only after every ancestor passes.
	 */
	public final String slideScript = "function metaCheckSlide(element){" +
			"if(element.scrollLeft!=0) return;" +
			"var scrollWidth=document.documentElement.scrollWidth;" +
			"while(element!=null){" +
			"if(metaSetSlide(element,scrollWidth)) element=element.offsetParent;" +
			"else return;" +
			"}"+
			"meta.setSlide(true);" +
			"}" +
			"function metaSetSlide(element,scrollWidth){" +
			"var cls=element.className.toLowerCase();" +
			"var slide=cls.indexOf('slide')==-1&&cls.indexOf('scroll')==-1&&cls.indexOf('slip')==-1;" +
			"var offsetLeft=0;" +
			"var parent=element.parentNode;" +
			"while(parent != null){" +
			"if(parent.children.length>1&&parent.firstElementChild.tagName==parent.lastElementChild.tagName){" +
			"element=parent.lastElementChild;break;"+
			"}else parent=parent.parentNode;}"+
			"var offsetWidth=element.offsetWidth;" +
			"while(element != null){" +
			"offsetLeft+=element.offsetLeft;" +
			"element=element.offsetParent;" +
			"}"+
			"return slide&&offsetLeft+offsetWidth<=scrollWidth;" +
			"}" +
			"function metaTouchEvent(slide){" +
			"metaSlide=slide;" +
			"document.addEventListener('touchstart',function(e){" +
			"metaTarget=e.target;" +
			"if(!metaSlide) return;" +
			"metaCheckSlide(e.target);" +
			"});" +
			"meta.setInject(true);"+
			"}"+
			"metaTouchEvent(%s);";
	public static SlideScripts getInstance() {
		if (instance == null) {
			synchronized (SlideScripts.class) {
				if (instance == null) {
					instance = new SlideScripts();
				}
			}
		}
		return instance;
	}

	private SlideScripts() {

	}
	
	/**
	 * The setting is read at call time and placed in the literal as true or false.
	 */
	public String buildSlideScript() {
		boolean slide = AppSettings.getInstance().isSlide();
		return String.format(slideScript, String.valueOf(slide));
	}
}
