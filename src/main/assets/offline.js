// Shows which mode the page runs in: the local host catan.invalid is offline.
document.getElementById('mode').textContent =
    location.host === 'catan.invalid' ? 'حالت آفلاین' : 'حالت آنلاین';
