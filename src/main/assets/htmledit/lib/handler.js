/*
 * 富文本笔记编辑页的脚本(程序把笔记转成可编辑页时引用)。点段落、插入文本、删图片时通过
 * window.note 回调程序；程序再调用 edit、clean、addbegin、addlast、addImageAttach、
 * addOtherAttach、getHtml、getTemp 修改或取回本页。
 */
var current = null;	// 正在编辑的段落

function isUnderline(e) {
	for (; e && e != document.body; e = e.parentNode) {
		if (e.tagName == 'U' || window.getComputedStyle(e).textDecoration.indexOf('underline') >= 0)
			return true;
	}
	return false;
}

document.addEventListener('click', function(ev) {
	var e = ev.target;
	ev.preventDefault();
	if (e.tagName == 'IMG') {
		if (confirm('删除图片？')) {
			var img = e.parentNode.tagName == 'A' ? e.parentNode : e;
			img.parentNode.removeChild(img);
			window.note.removeImage();
		}
		return;
	}
	for (; e && e != document; e = e.parentNode) {
		if (e.className == 'addbegin') {
			window.note.addBegin();
			return;
		}
		if (e.className == 'addlast') {
			window.note.addLast();
			return;
		}
		if (e.className == 'editable') {
			current = e;
			var s = window.getComputedStyle(e);
			window.note.htmldata(e.innerText, s.fontWeight, s.fontStyle, isUnderline(e) ? 'underline' : 'none');
			return;
		}
	}
}, true);

function paragraph(html) {
	var div = document.createElement('div');
	var span = document.createElement('span');
	span.className = 'editable';
	span.innerHTML = html;
	div.appendChild(span);
	return div;
}

function insertLast(div) {
	var last = document.querySelector('.addlast');
	last.parentNode.insertBefore(div, last);
}

function edit(html) {
	if (current)
		current.innerHTML = html;
}

function clean() {
	if (current)
		current.parentNode.removeChild(current);
	current = null;
}

function addbegin(html) {
	var first = document.querySelector('.addbegin');
	first.parentNode.insertBefore(paragraph(html), first.nextSibling);
}

function addlast(html) {
	insertLast(paragraph(html));
}

function addImageAttach(name) {
	var div = document.createElement('div');
	div.innerHTML = '<a href="' + name + '"><img style="max-width:100%" src="' + name + '"></a>';
	insertLast(div);
}

function addOtherAttach(name) {
	var div = document.createElement('div');
	div.innerHTML = '<a href="' + name + '">' + name + '</a>';
	insertLast(div);
}

function getHtml() {
	window.note.getHtml(document.documentElement.outerHTML);
}

function getTemp() {
	window.note.getTemp(document.documentElement.outerHTML);
}
