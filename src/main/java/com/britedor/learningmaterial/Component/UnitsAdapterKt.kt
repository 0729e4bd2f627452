package com.britedor.learningmaterial.Component
