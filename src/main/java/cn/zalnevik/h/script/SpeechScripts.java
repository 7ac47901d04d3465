/*
 * Holds the script that reads page text aloud one element at a time, and the two one-line calls
 * that control it. The call strings only work after speechScript has run, since it defines
 * metaStopSpeech, metaNextSpeech and the click listener.
 */
package cn.zalnevik.h.script;

/**
 * 朗读脚本常量
 */

public class SpeechScripts {
	private static SpeechScripts instance;
	/**
	 * Clears the selection and removes the click listener. It does not itself call
	 * meta.stopSpeech.
	 */
	public final String stopSpeechCall = "metaStopSpeech();";
	/**
	 * Reads the element that the previous metaCurrentSpeech chose as next.
	 */
	public final String nextSpeechCall = "metaNextSpeech();";
	/**
	 * metaStartSpeech collects h1, h2, h3, p, div and span elements, grouped by tag rather than in
	 * document order. It starts with the first one whose offsetTop lies within one screen height
	 * below the scroll position, and calls meta.clickSpeech if none does. metaCurrentSpeech
	 * selects the element and sends its text plus '@ ' to meta.startSpeech. It precomputes the
	 * next element: the next sibling, else the parent's, else the grandparent's. A candidate
	 * containing any link becomes null, and one with children is replaced by its first child.
	 * SCRIPT elements are skipped, and a null element calls meta.stopSpeech. Tapping any element
	 * restarts reading from it.
	 */
	public final String speechScript = "var metaSpeechElement=null;" +
			"var metaClickFun=function(e){" +
			"e.preventDefault();" +
			"metaCurrentSpeech(e.target);" +
			"};" +
			"function metaScrollElement(element){" +
			"var scrollTop=document.scrollingElement.scrollTop;" +
			"var elementTop=element.offsetTop;" +
			"if(elementTop>scrollTop+metaClientHeight()*0.8){" +
			"window.scrollTo(0, elementTop);" +
			"}"+
			"}"+
			
			"function metaSelectElement(element){" +
			"metaScrollElement(element);" +
			"var range=document.createRange();" +
			"range.selectNode(element);" +
			"window.getSelection().removeAllRanges();" +
			"window.getSelection().addRange(range);" +
			"}" +
			"function metaNextSpeech(){" +
			"metaCurrentSpeech(metaSpeechElement);" +
			"}" +
			"function metaStopSpeech(){" +
			"window.getSelection().removeAllRanges();" +
			"document.removeEventListener('click',metaClickFun);" +
			"}" +
			"function metaCurrentSpeech(element){" +
			"if(element!=null){" +
			"var elementSibling=element.nextElementSibling;" +
			"if(elementSibling!=null){" +
			"metaSpeechElement=elementSibling;" +
			"}else{" +
			"var parent=element.parentNode;" +
			"if(parent!=null){" +
			"var parentSibling=parent.nextElementSibling;" +
			"if(parentSibling!=null){" +
			"metaSpeechElement=parentSibling;" +
			"}else{" +
			"var grand=parent.parentNode;" +
			"if(grand!=null){" +
			"var grandSibling=grand.nextElementSibling;" +
			"if(grandSibling!=null){" +
			"metaSpeechElement=grandSibling;" +
			"}else{" +
			"metaSpeechElement=null;" +
			"}" +
			"}" +
			"}" +
			"}" +
			
			"if(metaSpeechElement!=null){" +
			"var aLength=metaSpeechElement.getElementsByTagName('a').length;" +
			"var childLength=metaSpeechElement.children.length;" +
			"if(aLength!=0){" +
			"metaSpeechElement=null;" +
			"}else if(childLength!=0){" +
			"metaSpeechElement=metaSpeechElement.firstElementChild;" +
			"}"+
			"}"+
			"}" +
			"if(element.tagName=='SCRIPT') metaNextSpeech();" +
			"else{" +
			"var text=element.textContent;" +
			"metaSelectElement(element);" +
			"window.meta.startSpeech(text+'@ ');" +
			"}"+
			"}else{" +
			"window.meta.stopSpeech();" +
			"}"+
			"}" +
			"function metaStartSpeech(){" +
			"document.addEventListener('click',metaClickFun);" +
			"var tagArray=['h1','h2','h3','p','div','span'];" +
			"var textElements=[];" +
			"for(var i=0;i<tagArray.length;i++){" +
			"var tagElements=document.getElementsByTagName(tagArray[i]);" +
			"for(var j=0;j<tagElements.length;j++){" +
			"textElements.push(tagElements[j]);" +
			"}" +
			"}"+
			
			"var scrollTop=document.scrollingElement.scrollTop;" +
			"var screenHeight=window.screen.height;" +
			"for(var i=0;i<textElements.length;i++){" +
			"var element=textElements[i];" +
			"var offsetTop=element.offsetTop;" +
			"if(offsetTop>scrollTop&&offsetTop<scrollTop+screenHeight){" +
			"metaCurrentSpeech(element);" +
			"return;" +
			"}"+
			"}" +
			"window.meta.clickSpeech();" +
			"}" +
			"metaStartSpeech();";


	public static SpeechScripts getInstance() {
		if (instance == null) {
			synchronized (SpeechScripts.class) {
				if (instance == null) {
					instance = new SpeechScripts();
				}
			}
		}
		return instance;
	}

	public String startSpeechScript() {
		return speechScript;
	}

	public String stopSpeechScript() {
		return stopSpeechCall;
	}

	public String nextPageScript() {
		return nextSpeechCall;
	}

	
	private SpeechScripts() {
	
	}
}
